/*
 * Base for cluster settings: a subclass builds the NNCluster, and ClusterManager's init task
 * stores it here once.
 */
package jp.co.welrirel.android.nnengine;

import jp.co.welrirel.android.nnmodule.Logger;
import jp.co.welrirel.android.nnmodule.NNCluster;

public abstract class ClusterConfig {
	private static final String TAG = "b";
	private NNCluster cluster;

	abstract NNCluster createCluster();

	NNCluster getCluster() {
		return cluster;
	}

	/**
	 * Refuses to replace a stored cluster with another, returning false; null is always accepted
	 * and clears it.
	 */
	boolean setCluster(NNCluster nnc) {
		if (cluster != null && nnc != null) {
			Logger.e(TAG, "setNNC: Already set");
			return false;
		} else {
			this.cluster = nnc;
		}
		return true;
	}
}
