/*
 * Geographic point whose three fields start at 0.0 rather than null.
 */
package welnetra.demo.share.Entity;

public class Location {
    public Double longitude = 0.0;
    public Double latitude = 0.0;
    public Double altitude = 0.0;
}
