package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the drawImage
 * that UiHelper.drawSprite calls. The manipulation is 0, 90, 180 or 270 degrees of
 * counter-clockwise rotation, plus 0x2000 to mirror left-right after the rotation; it is drawn
 * with Graphics.drawRegion and the matching Sprite transform.
 */
public class DirectGraphics {
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean mirror = (manipulation & 0x2000) != 0;
        int transform;
        // Mirroring after a counter-clockwise turn equals mirroring before the same clockwise turn.
        switch (manipulation & ~0x2000) {
            case 90:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
                break;
            // Any other value, FLIP_VERTICAL (0x4000) included, draws unrotated here; Nokia's
            // DirectGraphics flips vertically.
            default:
                transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
