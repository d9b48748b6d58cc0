/*
 * Holds a frequency range whose bounds are swapped when given in reverse, so Band(500, 100) stores
 * low 100 and high 500.
 */
package org.beltalix.audio.util;

public class Band {

	private float lowFrequenzy;
	private float highFrequenzy;

	public Band(float lowFrequenzy, float highFrequenzy) {
		if (lowFrequenzy <= highFrequenzy) {
			this.lowFrequenzy = lowFrequenzy;
			this.highFrequenzy = highFrequenzy;
		} else {
			this.lowFrequenzy = highFrequenzy;
			this.highFrequenzy = lowFrequenzy;
		}
	}

	public float getLowFrequenzy() {
		return lowFrequenzy;
	}

	public float getHighFrequenzy() {
		return highFrequenzy;
	}

}
