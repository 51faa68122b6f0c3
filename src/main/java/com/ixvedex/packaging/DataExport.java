/*
 * Maven goal data.export asks the package API to export the app's package and reads the download
 * URL from the JSON reply. It then unpacks the archive fetched from that URL under
 * languages/<locale>/default/package/.
 */
package com.ixvedex.packaging;

import com.ixvedex.packaging.data.PackageRequest;
import com.ixvedex.packaging.util.PackageHelper;

import java.io.IOException;
import java.net.URL;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "data.export")
public class DataExport extends AbstractPackage {

    @Override
    public void execute() throws MojoExecutionException {
        try {
            System.out.println("data.export for app: '" + packageApp + "' locale: '" + packageLocale);
            setUpResources();
            // The archive is streamed straight from the returned URL into extractPackage rather
            // than being downloaded first.
            String url = exportPackage();
            //Extracts data into languages/LOCALE/default/package folder
            PackageHelper.extractPackage(new URL(url).openStream(), "languages/" + packageLocale + "/default/package/");
        } catch (Exception ex) {
            System.out.println("Error occured!");
            ex.printStackTrace();
            // Any failure, including a reply without a url field, is printed and rethrown as an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Builds the request to export a package, and then requests the package. Then parses json to get url from API response
     * @return String of URL of the package
     * @throws IOException thrown if there is an IO error
     */
    private String exportPackage() throws IOException {
        // The request is serialized exactly as its constructor builds it; NON_EMPTY inclusion
        // leaves out any null or empty members.
        PackageRequest packageRequest = new PackageRequest();
        String apiOutput = packageClient.exportPackage(writer.writeValueAsString(packageRequest));
        // If the reply has no url key, get returns null and asText throws a NullPointerException.
        return mapper.readTree(apiOutput).get("url").asText();
    }
}
