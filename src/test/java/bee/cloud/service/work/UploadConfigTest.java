/*
 * Checks that UploadConfig reads the upload root and the image preview sizes from settings. It
 * also checks that a config built before the settings loaded picks them up later.
 */
package bee.cloud.service.work;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.config.BConfig;
import java.lang.reflect.Field;
import org.junit.jupiter.api.Test;

class UploadConfigTest {

	static String sizes(UploadConfig.Img i) {
		// Each size shows as enabled:width*height, for big, middle and small in turn.
		return i.isBig() + ":" + i.getBigWidth() + "*" + i.getBigHeight() + " " + i.isMiddle() + ":" + i.getMiddleWidth()
				+ "*" + i.getMiddleHeight() + " " + i.isSmall() + ":" + i.getSmallWidth() + "*" + i.getSmallHeight();
	}

	@Test
	void readsWebRootAndPreviewSizes() {
		UploadConfig c = new UploadConfig();
		assertThat(c.getRoot()).isEqualTo("./web");
		assertThat(sizes(c.getImg())).isEqualTo("true:800*600 false:0*0 true:100*75");
	}

	@Test
	void defaultsBeforeSettingsLoadThenLoadsLater() throws Exception {
		Field root = BConfig.class.getDeclaredField("root");
		root.setAccessible(true);
		// Clearing root makes the settings count as not loaded.
		root.set(null, null);
		UploadConfig c = new UploadConfig();
		assertThat(sizes(c.getImg())).isEqualTo("false:0*0 false:0*0 false:0*0");
		assertThat(c.getRoot()).isNull();
		assertThat(c.isInited()).isFalse();
		// Any read loads the settings, and the config built earlier then returns the loaded
		// values.
		BConfig.asText("upload.web-root");
		assertThat(sizes(c.getImg())).isEqualTo("true:800*600 false:0*0 true:100*75");
		assertThat(c.getRoot()).isEqualTo("./web");
	}
}
