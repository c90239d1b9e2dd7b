/*
 * Spring component that holds upload settings read lazily from BConfig: the web root and the image
 * preview sizes. getRoot and getImg call init on first use. init does nothing until BConfig
 * reports it is initialised, so earlier reads return null or default values, and later calls try
 * again.
 */
package bee.cloud.service.work;

import bee.cloud.config.BConfig;
import bee.tool.string.Format;

import lombok.Data;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(2)
@Data
public class UploadConfig {
    private String webRoot;
    private int maxSize;
    private Img img = new Img();
    /**
     * Guards init so that concurrent first calls do not fill img and webRoot at the same time.
     */
    private Object lock = new Object();
    private boolean inited = false;

    public String getRoot() {
        // The fast path tests webRoot, not inited, so while the configured web root stays null
        // every call reruns init.
        if (webRoot != null) {
            return webRoot;
        }
        init();
        return webRoot;
    }

    public Img getImg() {
        if (inited) {
            return img;
        }
        init();
        return img;
    }

    /**
     * Can run more than once; each successful run rereads every setting and overwrites the
     * previous values.
     */
    public void init() {
        synchronized (lock) {
            if (!BConfig.isInit()) {
                return;
            }
            String big = BConfig.asText("upload.img.preview.big");
            img.isBig = Format.noEmpty(big);
            if (img.isBig) {
                // A size is written as width*height, split on '*', e.g. "800*600" gives width 800
                // and height 600; the same scheme applies to middle and small.
                int[] bigArr = Format.strTointArray(big, "\\*");
                img.bigWidth = bigArr[0];
                img.bigHeight = bigArr[1];
            }
            String middle = BConfig.asText("upload.img.preview.middle");
            img.isMiddle = Format.noEmpty(middle);
            if (img.isMiddle) {
                int[] middleArr = Format.strTointArray(middle, "\\*");
                img.middleWidth = middleArr[0];
                img.middleHeight = middleArr[1];
            }
            String small = BConfig.asText("upload.img.preview.small");
            img.isSmall = Format.noEmpty(small);
            if (img.isSmall) {
                int[] smallArr = Format.strTointArray(small, "\\*");
                img.smallWidth = smallArr[0];
                img.smallHeight = smallArr[1];
            }
            this.webRoot = BConfig.asText("upload.web-root");
            // inited is set only after every field is filled, so getImg's fast path returns a
            // fully populated Img.
            this.inited = true;
        }
    }

    /**
     * Each is* flag is true when its config value is non-empty; its width and height are set only
     * in that case and otherwise stay 0.
     */
    @Data
    public static class Img {
        private int maxSize;
        private int smallWidth;
        private boolean isSmall;
        private int smallHeight;
        private int middleWidth;
        private int middleHeight;
        private boolean isMiddle;
        private int bigWidth;
        private int bigHeight;
        private boolean isBig;
        private String watermark;
    }
}
