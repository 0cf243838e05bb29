package zentaro.utils.starmapper2.guiapp;

import java.io.File;
import java.io.IOException;

import zentaro.utils.PCXWriter;
import zentaro.utils.starmapper.encoders.RawImage;

/**
 * PCXEncoder is an interface for external image encoders/file writers, like
 * in this case, PCXWriter; signature specifies a filename and output dir
 * is the directory to save files in
 */
class PCXEncoder {

    private String signature;
    private File outDir;
    
    PCXEncoder( String signature, String outputDir ) {
        this.signature = signature;
        // A null directory falls back to GUIApp.APP_HOME.
        outDir = outputDir == null
                    ? GUIApp.APP_HOME
                    : new File( outputDir );
        
        // The check runs once, at construction, and throws IllegalArgumentException.
        if( !( outDir.exists() && outDir.isDirectory() ) ) {
            throw new IllegalArgumentException( "Output location must be existing directory" );
        }
    }
    
    /**
     * saves a RawImage to file
     */
    void save( RawImage ri, int i ) throws InterruptedException, IOException {
        // Signature "map" and i 3 give "map 3.pcx" in outDir.
        PCXWriter.putImage( ri.getData(), ri.getColorModel(), ri.getWidth(), ri.getHeight(),
                new File( outDir, signature + " " + i + ".pcx" ).getPath() );
    }
    
}
