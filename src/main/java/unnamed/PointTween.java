package unnamed;

/**
 * Moves a point linearly from its current spot to a target over a fixed number of frames.
 */
public final class PointTween {

    public int x;
    public int y;
    public int marginX;
    public int marginY;
    public int fromX;
    public int fromY;
    public int targetX;
    public int targetY;
    public int duration;
    public int elapsed;

    public PointTween(int startX, int startY, int marginX, int marginY) {
        this.elapsed = -1;
        this.targetX = startX;
        this.x = startX;
        this.targetY = startY;
        this.y = startY;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    /**
     * Ignored when already at the target or when frames is not positive. elapsed starts at
     * frames-1, so the first step already moves one frame in.
     */
    public final void start(int toX, int toY, int frames) {
        if (toX == this.x && toY == this.y) {
            return;
        } else if (frames <= 0) {
            return;
        } else {
            this.elapsed = frames;
            this.duration = frames;
            --this.elapsed;
            this.fromX = this.x;
            this.fromY = this.y;
            this.targetX = toX;
            this.targetY = toY;
        }
    }

    public final void step() {
        if (this.elapsed < 0) {
            this.x = this.targetX;
            this.y = this.targetY;
            return;
        } else {
            // The remaining fraction elapsed/duration of the distance back toward from. For
            // example, moving from 0 to 100 in 4 frames steps through 25, 50, 75 and 100.
            this.x = this.targetX + this.elapsed * (this.fromX - this.targetX) / this.duration;
            this.y = this.targetY + this.elapsed * (this.fromY - this.targetY) / this.duration;
            --this.elapsed;
        }
    }

    public final boolean isMoving() {
        return this.x != this.targetX || this.y != this.targetY;
    }

    public final boolean isOffscreen() {
        // The margins let the point leave by its full size to the left or top before counting as
        // off screen.
        return this.x <= -this.marginX || this.x >= GameCanvas.screenWidth || this.y <= -this.marginY ||
         this.y >= GameCanvas.screenHeight;
    }
}
