/*
 * Holds the image resource paths as one public array. Each entry starts with "/", so
 * Class.getResourceAsStream resolves it from the root of the resources rather than from this
 * package.
 */
package unnamed;

public final class ImagePaths
{
    /**
     * Any code that picks an entry by index depends on this order. The array has 42 paths, and
     * inserting one shifts every later index.
     */
    public static final String[] paths = new String[]
    {
        "/iplay.png",
        "/menugradient.png",
        "/fontregular.png",
        "/fontlarge.png",
        "/more.png",
        "/less.png",
        "/selector.png",
        "/advisor.png",
        "/dither.png",
        "/back.png",
        "/select.png",
        "/cancel.png",
        "/cardicon.png",
        "/dealer.png",
        "/cardsclub.png",
        "/cardsdiamond.png",
        "/cardsheart.png",
        "/cardsspade.png",
        "/fontnumbersblack.png",
        "/fontnumbersred.png",
        "/uiboxbankroll.png",
        "/uiboxblue.png",
        "/uiboxgrey.png",
        "/uiboxred.png",
        "/uiboxsoftkeyleft.png",
        "/uiboxsoftkeyright.png",
        "/uisoftkeydaniel.png",
        "/uisoftkeymenu.png",
        "/uisoftkeystats.png",
        "/uiboxcamera.png",
        "/cardback.png",
        "/carddeal1.png",
        "/carddeal2.png",
        "/bgtable.png",
        "/bgtiles.png",
	"/player0static.png",
	"/player1static.png",
	"/player2static.png",
	"/player3static.png",
	"/player4static.png",
	"/player5static.png",
        "/bg.png"

    };  
    
}
