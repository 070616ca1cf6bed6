// Stands in for a device's equalizer effect, which Robolectric's ShadowEqualizer leaves with no presets and no level
// range: five bands, levels -1500..1500 mB, and presets that set the bands' levels when chosen, as a device's do.
// Tests name it in @Config(shadows = HostEqualizer.class).
package stubhost;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
	public static final String[] PRESETS = {"Normal", "Classical", "Rock"};
	public static final short[][] LEVELS = {{0, 0, 0, 0, 0}, {500, 300, -200, 400, 400}, {500, 300, -100, 300, 500}};
	static final int[] FREQUENCIES = {60000, 230000, 910000, 3600000, 14000000};

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
		ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
		int index = p.remaining() >= 8 ? p.getInt(4) : 0;
		switch (p.getInt(0)) {
			case Equalizer.PARAM_NUM_BANDS: return value(AudioEffect.shortToByteArray((short) FREQUENCIES.length));
			case Equalizer.PARAM_LEVEL_RANGE: return value(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500),
					AudioEffect.shortToByteArray((short) 1500)));
			case Equalizer.PARAM_BAND_LEVEL: return value(AudioEffect.shortToByteArray((short) 0));
			case Equalizer.PARAM_CENTER_FREQ: return value(AudioEffect.intToByteArray(FREQUENCIES[index]));
			case Equalizer.PARAM_GET_NUM_OF_PRESETS: return value(AudioEffect.shortToByteArray((short) PRESETS.length));
			case Equalizer.PARAM_GET_PRESET_NAME: return value((PRESETS[index] + "\0").getBytes(StandardCharsets.ISO_8859_1));
			default: return super.getDefaultParameter(param);
		}
	}

	/** Choosing a preset sets every band to the preset's level. */
	@Override
	@Implementation
	protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
		int status = super.native_setParameter(psize, param, vsize, value);
		if (status == AudioEffect.SUCCESS && AudioEffect.byteArrayToInt(param) == Equalizer.PARAM_CURRENT_PRESET) {
			short preset = AudioEffect.byteArrayToShort(value);
			for (int band = 0; band < FREQUENCIES.length; band++)
				super.native_setParameter(8, AudioEffect.concatArrays(AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL),
						AudioEffect.intToByteArray(band)), 2, AudioEffect.shortToByteArray(LEVELS[preset][band]));
		}
		return status;
	}

	private static Optional<ByteBuffer> value(byte[] bytes) {
		return Optional.of(ByteBuffer.wrap(bytes));
	}
}
