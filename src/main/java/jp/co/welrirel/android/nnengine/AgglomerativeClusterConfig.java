/*
 * Builds an NNClusterAgglomerative config from a threshold and a dimension range, and creates a
 * cluster from that same config when ClusterManager's init task asks for one.
 */
package jp.co.welrirel.android.nnengine;

import jp.co.welrirel.android.nnmodule.NNCluster;
import jp.co.welrirel.android.nnmodule.NNClusterAgglomerative;

public class AgglomerativeClusterConfig extends ClusterConfig {
	NNClusterAgglomerative.Config config;
	AgglomerativeClusterConfig(float thresh, int mindim, int maxdim) {
		config = NNClusterAgglomerative.CreateConfig(
				thresh,
				mindim,
				maxdim
		);
	}

	@Override
	NNCluster createCluster() {
		NNCluster nnc = new NNClusterAgglomerative(config);
		return nnc;
	}
}
