/*
 * Swings a phase counter back and forth and, in repeat mode, re-picks the point's position around
 * a base each time the phase returns to zero. move and moveBack shift the current and base
 * positions together. The static random must be set before any instance is built, because the
 * constructor already calls recomputePosition.
 */
package app.core;

public class Oscillator {

    private boolean repeatMode;
    static int sharedCount;
    static int sharedValue = 0;
    byte phase, period, speed;
    private byte direction;
    int x, y, baseX, baseY, offsetX, offsetY, limitX, limitY;
    static Config random;

    public Oscillator( int x, int y, int offsetX, int offsetY, int variationX, int variationY, int speed, int phase, int period, boolean repeatMode ) {
        this.baseX = (short)(x);
        this.baseY = (short)(y);
        this.offsetX = (short)(offsetX);
        this.offsetY = (short)(offsetY);
        this.speed = (byte)speed;
        this.limitX = (short)variationX;
        this.limitY = (short)variationY;
        this.phase = (byte)phase;
        this.period = (byte)period;
        this.direction = 1;
        this.repeatMode = repeatMode;		
        this.recomputePosition();
    }

    public void move( int x, int y ) {
        this.x += x; this.baseX += x;
        this.y += y; this.baseY += y;
    }

    private final void recomputePosition() {
        this.x = this.baseX + random.nextInt( offsetX - limitX );
        this.y = this.baseY + random.nextInt( offsetY - limitY );
    }
    
    /**
     * Example in repeat mode with period 4: phase climbs to 4, turns, falls to 0, then the
     * position is re-picked and it climbs again. Otherwise it turns at period-2 and at 1, so
     * period 6 swings between 1 and 4.
     */
    public void oscillate() {
        this.phase += direction;
        if (repeatMode) {
            if ( this.phase >= this.period ) this.direction = -1;
            if ( this.phase <= 0 ) {
                this.recomputePosition();
                this.direction = +1;
            }
        } else {
            if ( this.phase >= this.period-2 ) this.direction = -1;
            if ( this.phase <= 1 ) this.direction = +1;
        }
    }

    /** Sets phase and period to zero. */
    public void reset() {
        this.period = this.phase = 0;
    }
    public void moveBack( int x, int y ) {
        this.x -= x; this.baseX -= x;
        this.y -= y; this.baseY -= y;
    }
    /**
     * x and y are set without touching baseX and baseY, so in repeat mode the next re-pick lands
     * around the old base.
     */
    public void setPositionAndSpeed( int x, int y, int speed ) {
        this.x = x;
        this.y = y;
        this.speed = (byte)speed;
    }
}
