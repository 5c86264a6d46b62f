package quararix.framework;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the licence part of the BI server's framework configuration, which is not part of
 * this project: it holds no licence, so every licence check refuses.
 */
public class FrameworkConfiguration {
	private static final FrameworkConfiguration instance = new FrameworkConfiguration();

	public static FrameworkConfiguration getInstance() {
		return instance;
	}

	public Map<Integer, Integer> getLicenseMap() {
		return Collections.emptyMap();
	}

	public boolean licenseVersionMatch() {
		return false;
	}
}
