package os.tools.console.smemulatorview;

/**
 * This class consolidat the ForntSize for the correspondent number of columns it represents in portait , Landscape (or
 * non land scaed device)
 */
public class fontSizeCols {

    /**
     * Font size in sp with its column counts along the shorter side (portrait) and the longer side
     * (landscape).
     */
    public int fontSize;
    public int nColsPor;
    public int nColsLand;

    public fontSizeCols(int  fontsize,int colsPor,int colslnd){
        fontSize=fontsize;
        nColsPor=colsPor;
        nColsLand=colslnd;
    }
}
