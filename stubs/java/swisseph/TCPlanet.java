// Stand-in for the Swiss Ephemeris Java port's TCPlanet: one body's ecliptic longitude reaching
// offset degrees, or with SEFLG_TRANSIT_SPEED its longitude speed reaching offset (0 = a station).
// Our own code; positions come from Debian's libswe via JNA (swe_calc_ut).
package swisseph;

public class TCPlanet extends TransitCalculator {
    private final SwissEph sw;
    private final int planet;
    private final int iflag;
    private final boolean speed;
    private final double offset;

    public TCPlanet(SwissEph sw, int planet, int flags, double offset) {
        this.sw = sw;
        this.planet = planet;
        this.speed = (flags & TRANSIT_SPEED) != 0;
        this.iflag = ephemerisFlags(flags) | (speed ? SEFLG_SPEED : 0);
        this.offset = offset;
    }

    @Override
    double distance(double jdUt, boolean withRate) {
        if (speed) {
            return sw.calc(jdUt, planet, iflag)[3] - offset;
        }
        double[] x = sw.calc(jdUt, planet, withRate ? iflag | SEFLG_SPEED : iflag);
        rate = withRate ? x[3] : Double.NaN;
        return wrap(x[0] - offset);
    }

    @Override
    double maxRate() {
        return speed ? maxAccel(planet) : maxSpeed(planet);
    }

    @Override
    double maxAccel() {
        return speed ? Double.NaN : maxAccel(planet);
    }
}
