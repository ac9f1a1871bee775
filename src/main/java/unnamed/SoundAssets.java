/*
 * Lists classpath resource paths for three .ton sound files.
 */
package unnamed;

public final class SoundAssets {

    public static final String[] soundFiles = new String[]{"/theme.ton", 
          "/ding.ton", "/win.ton"};
}
