/**
 * Slides a value over time: value() is the field value plus the amount given to start, scaled by
 * the time left, so it runs from value + amount to value over the duration (again each duration
 * when it loops). The curve is the power of that scaling: 1 linear, higher slows the end.
 */
public final class Animator {
    /**
     * The resting value; value() lands here once the slide ends.
     */
    public int value;
    private int amount;
    private int duration;
    private boolean loop;
    private int curve;
    private long startTime;

    public final void start(int amount, int duration, boolean loop, int curve) {
        this.amount = amount;
        this.duration = duration;
        this.loop = loop;
        this.curve = curve;
        this.startTime = System.currentTimeMillis();
    }

    public final int value() {
        long elapsed = System.currentTimeMillis() - this.startTime;
        if (this.loop) {
            // When looping, elapsed wraps into 0 to duration - 1, so the slide starts over from
            // value + amount each duration.
            elapsed %= this.duration;
        }
        // After a single run ends, left stays at 0, so value() returns just value.
        long left = Math.max(0, this.duration - elapsed);
        long scaled = this.amount;
        for (int i = 0; i < this.curve; i++) {
            // Divided at each pass: amount 100, duration 1000, 500 ms left, curve 2 gives 100,
            // then 50, then 25.
            scaled = scaled * left / this.duration;
        }
        return this.value + (int) scaled;
    }
}
