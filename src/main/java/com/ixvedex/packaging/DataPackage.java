/*
 * Maven goal data.package copies defaults, then builds a local package file without the model from
 * targetDir and prints its path. DataInstall extends this class and reuses the same setup.
 */
package com.ixvedex.packaging;

import com.ixvedex.packaging.util.PackageHelper;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "data.package")
public class DataPackage extends AbstractPackage {
    @Override
    public void execute() throws MojoExecutionException {
        try {
            System.out.println("data.package for app: '" + packageApp + "' locale: '" + packageLocale + "' platform version: " + platformVersion);
            setUpResources();
            // generateFileName(false) yields a fresh ASSISTANT-models_NONE-<uuid> name, so each
            // run uses a new name.
            File createdPackage = PackageHelper.createPackageFile(generateFileName(false), targetDir, platformVersion, cmsData);
            System.out.println("Created package: " + createdPackage.getAbsolutePath());
        } catch (Exception ex) {
            System.out.println("Error occured!");
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }
    }
}
