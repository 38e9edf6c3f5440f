/*
 * Runs clustering jobs one at a time on a dedicated low-priority thread and reports progress
 * through a ResultListener. Each public operation checks the state, moves to S_COMPUTING (S_INIT
 * for init), takes the single semaphore permit and posts a task. That task calls the NNCluster
 * held by the current ClusterConfig, sets S_READY or S_FATAL, releases the permit and then sends a
 * finish or ST_FATAL status. Calls must go setClusterConfig, then init, then any of load, push,
 * update, find, save or getTotalCount, and finally close, which returns to S_NOTINIT.
 */
package jp.co.welrirel.android.nnengine;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.nnengine.ClusterResult.ResultListener;
import jp.co.welrirel.android.nnengine.ClusterResult.ResultStatus;
import jp.co.welrirel.android.nnengine.EngineResult.FaceVector;
import jp.co.welrirel.android.nnmodule.FaceAnalysis;
import jp.co.welrirel.android.nnmodule.Logger;
import jp.co.welrirel.android.nnmodule.NNCluster;

public class ClusterManager {

	private static final String TAG = "a";

	/**
	 * Created in the static initializer when the class loads, so getInstance never returns null.
	 */
	private static ClusterManager INSTANCE;

	/**
	 * Set by init and read on the worker thread by every task; close leaves it in place.
	 */
	private ResultListener listener = null;
	private ClusterConfig config = null;
	private Semaphore lock = null;
	private Handler handler = null;
	/**
	 * Volatile because the worker thread writes it while callers check it from their own threads.
	 */
	private volatile ClusterState state;

	private ClusterManager(){
		HandlerThread mHandlerThread;
		// A single looper thread means posted tasks run in posting order and never overlap.
		mHandlerThread = new HandlerThread("NNE Cluster");
		mHandlerThread.setPriority(Thread.MIN_PRIORITY);	// 低め
		mHandlerThread.start();
		handler = new Handler(mHandlerThread.getLooper());
		// One permit, held from posting a task until that task finishes. This lets close wait for
		// running work.
		lock = new Semaphore(1);
		setState(ClusterState.S_NOTINIT);
	}

	private void setState(ClusterState state) {
		Logger.v(TAG, "state=" + state);
		this.state = state;
	}

	/**
	 * Ends a task's S_COMPUTING with the given state, unless close has reset the state meanwhile.
	 */
	private void finishComputing(ClusterState next) {
		// Locks the semaphore object's monitor, the same one close holds while writing S_NOTINIT,
		// so a task finishing after close cannot put the state back to S_READY or S_FATAL.
		synchronized (lock) {
			if (state == ClusterState.S_COMPUTING) {
				setState(next);
			}
		}
	}

	public static ClusterManager getInstance(){
		return INSTANCE;
	}


	/**
	 * Looks up the nearest cluster for one face vector; true only means the task was posted, and
	 * the match arrives later as an RT_FIND result between ST_FIND_START and ST_FIND_FINISH.
	 */
	public synchronized boolean find(final FaceVector faceVector) {
		if (state != ClusterState.S_READY) {
			Logger.e(TAG, "find: Invalid state " + state);
			return false;
		}

		setState(ClusterState.S_COMPUTING);

		try {
			// May block briefly: a previous task sets S_READY before it releases the permit, so a
			// call that passes the state check can still wait here for that release.
			lock.acquire();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						ClusterResult result = new ClusterResult(
								ResultStatus.ST_FIND_START
						);
						listener.OnClusterResult(result);
					}
					NNCluster cluster = config.getCluster();
					// Only a warning; a vector with another version is still searched, and no
					// check is made when the cluster reports no version.
					if (cluster.getVersion() != null && !cluster.getVersion().equals(faceVector.version)) {
						Logger.w(TAG, "find: different vector version");
					}
					FaceAnalysis.Vector vec = new FaceAnalysis.Vector();
					vec.setVector(faceVector.vector);
					NNCluster.Result res = config.getCluster().find(vec);
					// The state returns to S_READY even when res is null; in that case no RT_FIND
					// result is sent and the final callback carries ST_FATAL instead of
					// ST_FIND_FINISH.
					finishComputing(ClusterState.S_READY);
					if (listener != null && res != null) {
						ClusterResult result = new ClusterResult(
								res.id,
								res.distance,
								res.count
						);
						listener.OnClusterResult(result);
					}
					Logger.i(TAG, "find: complete");
					// Released before the last callback so that a listener starting another
					// operation from OnClusterResult on this same thread does not block forever in
					// acquire.
					lock.release();
					if (listener != null) {
						ClusterResult result = (res != null) ?
								new ClusterResult(
										ResultStatus.ST_FIND_FINISH
								) :
								new ClusterResult(
										ResultStatus.ST_FATAL
								);
						listener.OnClusterResult(result);
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Nothing was posted, so the state goes back to what it was before the call.
			setState(ClusterState.S_READY);
			return false;
		}

		return true;
	}

	public synchronized int getTotalCount() {
		if (state != ClusterState.S_READY) {
			Logger.d(TAG, "getTotalCount() : invalid state");
			// A 0 here cannot be told apart from an empty cluster, so check the state when that
			// matters.
			return 0;
		}
		return config.getCluster().getTotalCount();
	}

	/**
	 * Starts building the cluster on the worker thread; the outcome arrives as ST_INIT_FINISH or
	 * ST_FATAL.
	 */
	public synchronized boolean init(final Application application, final Context context, final ResultListener listener) {
		if (state != ClusterState.S_NOTINIT) {
			Logger.e(TAG, "init: Invalid state " + state);
			return false;
		}

		setState(ClusterState.S_INIT);
		Logger.i(TAG, "init: start");

		try {
			lock.acquire();
			// Stored before posting so the task's first callback, ST_INIT_START, already reaches
			// it.
			this.listener = listener;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (ClusterManager.this.listener != null) {
						ClusterResult result = new ClusterResult(
								ResultStatus.ST_INIT_START
						);
						ClusterManager.this.listener.OnClusterResult(result);
					}
					boolean isOk = true;
					if (config != null) {
						NNCluster clu = config.createCluster();
						// setCluster fails only when this config object already holds a cluster,
						// as when the same object is passed in again after close; clu.init is then
						// skipped and the state becomes S_FATAL.
						if (!config.setCluster(clu)) {
							Logger.e(TAG, "init: setNNC() failed for " + clu.getVersion());
							isOk = false;
						}
						if (isOk) {
							isOk = clu.init(application, context);
						}
						setState(isOk ? ClusterState.S_READY : ClusterState.S_FATAL);
					} else {
						Logger.e(TAG, "init: cfg is null");
						isOk = false;
						// S_FATAL rejects every operation except close, which resets the state to
						// S_NOTINIT.
						setState(ClusterState.S_FATAL);
					}
					Logger.i(TAG, "init: complete " + (isOk ? "true" : "false"));
					lock.release();
					if (state != ClusterState.S_FATAL) {
						if (ClusterManager.this.listener != null) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_INIT_FINISH
							);
							ClusterManager.this.listener.OnClusterResult(result);
						}
					} else {
						if (ClusterManager.this.listener != null) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_FATAL
							);
							ClusterManager.this.listener.OnClusterResult(result);
						}
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			setState(ClusterState.S_NOTINIT);
			return false;
		}

		return true;
	}

	/**
	 * The stream is read on the worker thread after this method returns, so it must stay open
	 * until ST_LOAD_FINISH or ST_FATAL arrives.
	 */
	public synchronized boolean load(final InputStream stream) {
		if (state != ClusterState.S_READY) {
			Logger.e(TAG, "load: Invalid state " + state);
			return false;
		}

		setState(ClusterState.S_COMPUTING);

		try {
			lock.acquire();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						ClusterResult result = new ClusterResult(
								ResultStatus.ST_LOAD_START
						);
						listener.OnClusterResult(result);
					}
					boolean isOk = config.getCluster().load(stream);
					// A failed load leaves S_FATAL, so only close is accepted afterwards.
					finishComputing(isOk ? ClusterState.S_READY : ClusterState.S_FATAL);
					Logger.i(TAG, "load: complete " + (isOk ? "true" : "false"));
					lock.release();
					if (listener != null) {
						if (state != ClusterState.S_FATAL) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_LOAD_FINISH
							);
							listener.OnClusterResult(result);
						} else {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_FATAL
							);
							listener.OnClusterResult(result);
						}
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			setState(ClusterState.S_READY);
			return false;
		}

		return true;
	}

	/**
	 * Adds a batch of face vectors; the list is iterated on the worker thread, so the caller must
	 * not change it before ST_PUSH_FINISH or ST_FATAL.
	 */
	public synchronized boolean push(final List<FaceVector> faceVectors) {
		if (state != ClusterState.S_READY) {
			Logger.e(TAG, "push: Invalid state " + state);
			return false;
		}

		setState(ClusterState.S_COMPUTING);

		try {
			lock.acquire();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						ClusterResult result = new ClusterResult(
								ResultStatus.ST_PUSH_START
						);
						listener.OnClusterResult(result);
					}
					List<FaceAnalysis.Vector> vectors = new ArrayList<>();
					String version = null;
					// The batch takes the first non-null version seen, and a later mismatch is
					// logged and ignored: for versions "v1", "v2", "v1", push receives "v1" with
					// one warning. An empty list passes an empty vector list with a null version.
					for (FaceVector v: faceVectors) {
						if (version != null && !version.equals(v.version)) {
							Logger.w(TAG, "push: different vector version");
						} else {
							version = v.version;
						}
						FaceAnalysis.Vector vec = new FaceAnalysis.Vector();
						vec.setVector(v.vector);
						vectors.add(vec);
					}

					boolean isOk = config.getCluster().push(vectors, version);
					finishComputing(isOk ? ClusterState.S_READY : ClusterState.S_FATAL);
					Logger.i(TAG, "push: complete " + (isOk ? "true" : "false"));
					lock.release();
					if (state != ClusterState.S_FATAL) {
						if (listener != null) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_PUSH_FINISH
							);
							listener.OnClusterResult(result);
						}
					} else {
						if (listener != null) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_FATAL
							);
							listener.OnClusterResult(result);
						}
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			setState(ClusterState.S_READY);
			return false;
		}

		return true;
	}

	/**
	 * Always returns true. Interrupts the cluster, waits up to 5 seconds for a running task,
	 * closes and drops the cluster config, then resets to S_NOTINIT; setClusterConfig is needed
	 * again before the next init.
	 */
	public synchronized boolean close() {
		if (state == ClusterState.S_NOTINIT) {
			Logger.d(TAG, "close() : already closed? Do nothing");
			return true;
		}
		if (config != null && config.getCluster() != null) {
			// Asks a running cluster call to stop early so the wait below is more likely to get
			// the permit in time.
			config.getCluster().interrupt();
		}

		boolean acquired = false;
		try {
			Logger.d(TAG, "Wait for processing finishes");
			acquired = lock.tryAcquire(5000, TimeUnit.MILLISECONDS);
			// On timeout ST_FATAL is reported and the shutdown continues without the permit.
			if (!acquired) {
				Logger.e(TAG, "Wait timeout");
				if (listener != null) {
					ResultStatus error= ResultStatus.ST_FATAL;
					ClusterResult result = new ClusterResult(
							error
					);
					listener.OnClusterResult(result);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (config != null) {
			if (config.getCluster() != null) {
				if (!config.getCluster().close()) {
					Logger.e(TAG, "release: failed to close ");
				} else {
					Logger.i(TAG, "release: closed ");
				}
			}
			config = null;
		}

		// Same monitor as finishComputing, so a task that ends after this point leaves S_NOTINIT
		// in place.
		synchronized (lock) {
			setState(ClusterState.S_NOTINIT);
		}
		// The permit is given back only when it was taken here; a task that outlived the wait
		// releases its own.
		if (acquired) {
			lock.release();
		}

		return true;
	}

	/**
	 * As with load, the stream is written on the worker thread and must stay open until
	 * ST_SAVE_FINISH or ST_FATAL arrives.
	 */
	public synchronized boolean save(final OutputStream stream) {
		if (state != ClusterState.S_READY) {
			Logger.e(TAG, "save: Invalid state " + state);
			return false;
		}

		setState(ClusterState.S_COMPUTING);

		try {
			lock.acquire();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						ClusterResult result = new ClusterResult(
								ResultStatus.ST_SAVE_START
						);
						listener.OnClusterResult(result);
					}

					boolean isOk = config.getCluster().save(stream);
					finishComputing(isOk ? ClusterState.S_READY : ClusterState.S_FATAL);
					Logger.i(TAG, "save: complete " + (isOk ? "true" : "false"));
					lock.release();
					if (listener != null) {
						if (state != ClusterState.S_FATAL) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_SAVE_FINISH
							);
							listener.OnClusterResult(result);
						} else {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_FATAL
							);
							listener.OnClusterResult(result);
						}
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			setState(ClusterState.S_READY);
			return false;
		}

		return true;
	}

	/**
	 * Accepted only in S_NOTINIT, before init or after close; a null config is stored as given and
	 * makes the next init end in S_FATAL.
	 */
	public synchronized boolean setClusterConfig(ClusterConfig config) {
		if (state != ClusterState.S_NOTINIT) {
			Logger.e(TAG, "setClusterConfig: Invalid state " + state);
			return false;
		}
		this.config = config;
		return true;
	}

	/**
	 * Runs the cluster's update step on the worker thread; a false result leaves S_FATAL until
	 * close.
	 */
	public synchronized boolean update() {
		if (state != ClusterState.S_READY) {
			Logger.e(TAG, "update: Invalid state " + state);
			return false;
		}

		setState(ClusterState.S_COMPUTING);

		try {
			lock.acquire();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						ClusterResult result = new ClusterResult(
								ResultStatus.ST_UPDATE_START
						);
						listener.OnClusterResult(result);
					}

					boolean isOk = config.getCluster().update();
					finishComputing(isOk ? ClusterState.S_READY : ClusterState.S_FATAL);
					Logger.i(TAG, "update: complete " + (isOk ? "true" : "false"));
					lock.release();
					if (state != ClusterState.S_FATAL) {
						if (listener != null) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_UPDATE_FINISH
							);
							listener.OnClusterResult(result);
						}
					} else {
						if (listener != null) {
							ClusterResult result = new ClusterResult(
									ResultStatus.ST_FATAL
							);
							listener.OnClusterResult(result);
						}
					}
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
			setState(ClusterState.S_READY);
			return false;
		}

		return true;
	}

	/**
	 * S_FATAL is left only through close.
	 */
	public enum ClusterState {
		S_NOTINIT,		// init() 実行前
		S_INIT,			// init() 実行中
		S_READY,		// 各処理実行待ち
		S_COMPUTING,	// 各処理実行中
		S_FATAL		// 致命的なエラーが発生した。
	}

	static {
		// Runs at class load, so the worker thread starts the first time ClusterManager is used.
		INSTANCE = new ClusterManager();
	}
}
