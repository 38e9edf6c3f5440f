/*
 * Registers and cancels one JobScheduler job, id CLUSTER_JOB_ID, that runs ClusterJobService. Both
 * public methods fetch the JobScheduler system service and call isPendingJob first. As a result,
 * scheduling happens only when no job with that id is pending, and cancelling happens only when
 * one is.
 */
package jp.co.welrirel.android.cameraaimanager.aifunction.clustering;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.clustering.ClusterJobService;

/**
 * クラスタリングのJobを登録する.
 *
 * */
public class ClusterJobInfoBuilder {
	private static final String TAG = ClusterJobInfoBuilder.class.getSimpleName();
	private static int CLUSTER_JOB_ID = 1;

	/**
	 * クラスタリングのJobを終了する.
	 */
	public static void cancelJobScheduler(Context context) {
		AILog.d(TAG, "cancelJobScheduler() start");

		final JobScheduler jobScheduler =
				(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Without the system service there is nothing to cancel, so the method returns quietly.
		if (jobScheduler == null) {
			return;
		}

		if (isPendingJob(context, CLUSTER_JOB_ID)) {
			try {
				AILog.d(TAG, "Cancel schedule of ClusterJobService");
				// Any exception from cancel is printed and swallowed, so callers never see a
				// failure.
				jobScheduler.cancel(CLUSTER_JOB_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * クラスタリングのJobが登録済みか判定する.
	 */
	private static boolean isPendingJob(Context context, int jobId) {
		AILog.d(TAG, "isPendingJob() start");
		boolean isPending = false;

		final JobScheduler jobScheduler =
				(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		if (jobScheduler != null) {
			// getPendingJob returns null when the app has no job with this id scheduled, so a
			// non-null result is the test for registration.
			isPending = (jobScheduler.getPendingJob(jobId) != null);
		}

		AILog.d(TAG, "isPendingJob() end "+ isPending);
		return isPending;
	}

	/**
	 * クラスタリングのJobを登録する.
	 */
	public static void setClusterJobScheduler(Context context) {
		AILog.d(TAG, "setClusterJobScheduler() start");
		boolean isDoing = false;

		final JobScheduler jobScheduler =
				(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		ComponentName componentName = new ComponentName(context, ClusterJobService.class);
		JobInfo.Builder jobBuilder = new JobInfo.Builder(CLUSTER_JOB_ID, componentName);
		// The job is kept across a reboot (setPersisted) and runs only while the device is
		// charging and the battery is not low.
		JobInfo jobInfo = jobBuilder
				.setPersisted(true)
				.setRequiresCharging(true)
				.setRequiresBatteryNotLow(true)
				.build();

		// A pending job is left as it is rather than replaced; a null scheduler also takes the
		// skip branch and logs the same message.
		if ( (jobScheduler != null) && (!isPendingJob(context, CLUSTER_JOB_ID)) ) {
			jobScheduler.schedule(jobInfo);
			isDoing = true;
		} else {
			AILog.d(TAG, "Schedule is skip. An already scheduled job exists. id = " +
					CLUSTER_JOB_ID);
		}

		AILog.d(TAG, "setClusterJobScheduler() end :"+ isDoing);
	}

}
