/*
 * Draws a 9x9 clip of an image at a point on a 38-step path taken from QDogGameScreen.ringPath,
 * shifted by the constructor's offsets plus (4, 3); advance moves the current frame along that
 * path.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite {
    private int offsetX = 0;
    private int offsetY = 0;
    private Image image = null;
    public int frame = 0;

    public FrameSprite(Image image, int dx, int dy) {
        this.image = image;
        this.frame = 0;
        this.offsetX = dx + 4;
        this.offsetY = dy + 3;
    }

    /**
     * Adds code |code| times, i.e. code * |code|, so 2 moves +4; results of 38 or more reset to 0
     * and negatives to 37, with no modular wrap.
     */
    public final void advance(int code) {

        if (code != 0) {
            for (int i = Math.abs(code); i > 0; i--) {
                this.frame += code;
            }
            if (this.frame >= 38) {
                this.frame = 0;
            } else if (this.frame < 0) {
                this.frame = 37;
            }
        }
    }


    public final void draw(Graphics graphics) {
        graphics.setClip(QDogGameScreen.ringPath[this.frame].x + this.offsetX, QDogGameScreen.ringPath[this.frame].y +
                this.offsetY, 9, 9);
        graphics.drawImage(image, QDogGameScreen.ringPath[this.frame].x + this.offsetX, QDogGameScreen.ringPath[this.frame].y
                + this.offsetY, 20);
    }
}
