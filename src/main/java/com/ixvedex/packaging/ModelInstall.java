/*
 * Maven goal model.install runs the full model.package build, then checks that the manifest it
 * left allows live update. If so, it reads target.json for the package file name and passes that
 * file under targetDir to installPackage.
 */
package com.ixvedex.packaging;

import java.io.File;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

import static com.ixvedex.packaging.util.FileUtils.readFile;

@Mojo(name = "model.install")
public class ModelInstall extends ModelPackage {

    @Override
    public void execute() throws MojoExecutionException {
        System.out.println("Downloading Model Package");

        //Download Package
        super.execute();
        if (manifest == null) {
            System.out.println("No new model package to install");
            return;
        }

        //Install Package
        try {
            if (!manifest.liveupdate) {
                throw new IllegalArgumentException("LiveUpdate is false for this package");
            }

            final TargetData targetData = mapper.readValue(readFile(targetDir + "/target.json"), TargetData.class);
            installPackage(new File(targetDir, targetData.getModelPath()));
        } catch (Exception e) {
            System.out.println("Failed to install package: " + e);
            throw new IllegalArgumentException(e);
        }
    }
}
