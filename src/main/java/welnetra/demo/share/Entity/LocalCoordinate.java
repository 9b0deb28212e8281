package welnetra.demo.share.Entity;

/**
 * Holds the reference points and distances for a local frame; all fields start null.
 */
public class LocalCoordinate {
    public Location originO;//一个0经纬度的点
    public Location pointB;//0度点沿子正上方移动lineB距离有一个点B
    public Location pointC;//O点的测点
    public Double lineB; //设备和建筑的距离AO
    public Double lineC; //设备和建筑的距离CO
}
