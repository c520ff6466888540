/*
 * Draws one frame of a strip animation whose frames lie side by side in a single image, starting
 * at (frameX, frameY); nextFrame advances the counter only while setPlaying(true) is in force.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation whose frames stand side by side in one image.
 */
final class AnimatedSprite {

    public Image image;
    public int frame;
    public int width;
    public int height;
    private int frameX;
    private int frameY;
    private int frames;
    private boolean playing;

    AnimatedSprite(Image image, int x, int y, int width, int height, int frames) {

        this.image = image;
        this.frameX = x;
        this.frameY = y;
        this.width = width;
        this.height = height;
        this.frames = frames;
    }

    public final void setPlaying(boolean playing) {

        this.playing = playing;
    }

    public final void nextFrame() {

        if(playing)
            frame++;
    }

    public final void draw(Graphics graphics, int x, int y) {

        graphics.setClip(x, y, width, height);
        // The clip limits drawing to one frame's box, and the image is shifted left so frame %
        // frames lands at (x, y); e.g. frame 5 of 4 frames, width 16, shifts by frameX plus 16.
        graphics.drawImage(image, x - frameX - (frame % frames) * width, y - frameY, Graphics.TOP | Graphics.LEFT);
    }
}
