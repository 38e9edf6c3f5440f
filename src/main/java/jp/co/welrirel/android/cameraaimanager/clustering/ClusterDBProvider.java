package jp.co.welrirel.android.cameraaimanager.clustering;

import androidx.core.content.FileProvider;

/**
 * DBRequestReceiverが渡すDBファイルのFileProvider
 * The app declares a second FileProvider (the zoom player's), and the package manager tells
 * providers apart by class, so this one has a class of its own.
 */
public class ClusterDBProvider extends FileProvider {
}
