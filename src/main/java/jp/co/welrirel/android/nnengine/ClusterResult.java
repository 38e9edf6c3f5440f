/*
 * Carries one clustering event to the listener: either a status-only RT_STATE result, or an
 * RT_FIND result holding a match's id, distance and count.
 */
package jp.co.welrirel.android.nnengine;

public class ClusterResult {
	public final ResultType resultType;
	public ResultStatus status;
	public int id;
	public float distance;
	public int count;

	ClusterResult(ResultStatus status) {
		resultType = ResultType.RT_STATE;
		this.status = status;
	}

	/**
	 * Leaves status null; read the match fields only when resultType is RT_FIND.
	 */
	ClusterResult(int id, float distance, int count) {
		resultType = ResultType.RT_FIND;
		this.id = id;
		this.distance = distance;
		this.count =count;
	}

	public interface ResultListener {
		void OnClusterResult(ClusterResult res);
    }

	public enum ResultType {
		RT_STATE,
		RT_FIND
	}

	public enum ResultStatus {
		ST_INIT_START,
		ST_INIT_FINISH,
		ST_LOAD_START,
		ST_LOAD_FINISH,
		ST_SAVE_START,
		ST_SAVE_FINISH,
		ST_PUSH_START,
		ST_PUSH_FINISH,
		ST_UPDATE_START,
		ST_UPDATE_FINISH,
		ST_FIND_START,
		ST_FIND_FINISH,
		ST_CLEAR_START,
		ST_CLEAR_FINISH,
		ST_FATAL
	}
}
