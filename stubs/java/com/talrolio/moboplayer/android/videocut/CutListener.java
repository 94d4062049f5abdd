// Stand-in for the video cutter's callback (com.talrolio.moboplayer classes are not served
// anywhere): progress in seconds cut so far of the total, then the result (0 = success).
package com.talrolio.moboplayer.android.videocut;

public interface CutListener {
	void onProgressChanged(int current, int total);

	void onFinished(int result);
}
