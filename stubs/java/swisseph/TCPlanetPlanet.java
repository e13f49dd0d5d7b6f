// Stand-in for the Swiss Ephemeris Java port's TCPlanetPlanet: the angle lon(planet1) - lon(planet2)
// reaching offset degrees (Moon and Sun: 0 = new moon, 180 = full moon). Our own code; positions
// come from Debian's libswe via JNA (swe_calc_ut).
package swisseph;

public class TCPlanetPlanet extends TransitCalculator {
    private final SwissEph sw;
    private final int planet1;
    private final int planet2;
    private final int iflag;
    private final double offset;

    public TCPlanetPlanet(SwissEph sw, int planet1, int planet2, int flags, double offset) {
        this.sw = sw;
        this.planet1 = planet1;
        this.planet2 = planet2;
        this.iflag = ephemerisFlags(flags);
        this.offset = offset;
    }

    @Override
    double distance(double jdUt, boolean withRate) {
        int fl = withRate ? iflag | SEFLG_SPEED : iflag;
        double[] x1 = sw.calc(jdUt, planet1, fl);
        double[] x2 = sw.calc(jdUt, planet2, fl);
        rate = withRate ? x1[3] - x2[3] : Double.NaN;
        return wrap(x1[0] - x2[0] - offset);
    }

    @Override
    double maxRate() {
        return maxSpeed(planet1) + maxSpeed(planet2);
    }

    @Override
    double maxAccel() {
        return maxAccel(planet1) + maxAccel(planet2);
    }
}
