package welnetra.demo.share.Entity;

/**
 * Every component defaults to 0.0 rather than null, so unset fields read as zero.
 */
public class Location {
    public Double longitude = (double) 0;
    public Double latitude = (double) 0;
    public Double altitude = (double) 0;
}
