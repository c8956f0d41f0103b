/*
 * The ad badge and the content-type icons that AdContainerView draws, as PNG bytes read from small
 * placeholder images next to this class.
 */
package com.wiyun.game.ad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class AdImages {
    /**
     * Each array is read once, when the class is first initialized, and is shared by all users of
     * these fields.
     */
    static final byte[] bannerPng = read("ad_badge.png");
    static final byte[] panelPng = read("type_web.png");
    static final byte[] closeIconPng = read("type_phone.png");
    static final byte[] logoPng = read("type_sms.png");
    static final byte[] buttonPng = read("type_audio.png");
    static final byte[] cornerIconPng = read("type_video.png");
    static final byte[] arrowIconPng = read("type_map.png");
    static final byte[] badgePng = read("type_app.png");

    /**
     * Copies the whole resource into memory in 1024-byte chunks; if an IOException occurs, it
     * returns only the bytes copied so far, which may be an empty array.
     */
    private static byte[] read(String name) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            final InputStream in = AdImages.class.getResourceAsStream(name);
            final byte[] buffer = new byte[1024];
            int l;
            while ((l = in.read(buffer)) != -1) {
                // A read may fill less than the buffer, so only the first l bytes are copied.
                out.write(buffer, 0, l);
            }
            // This is skipped when a read throws.
            in.close();
        } catch (IOException e) {
        }
        return out.toByteArray();
    }
}
