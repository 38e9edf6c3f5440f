package jp.co.welrirel.android.nnmodule;

import android.app.Application;
import android.content.Context;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Agglomerative clustering of face vectors by cosine distance ({@link FaceAnalysis.Vector#distance}).
 * <p>
 * push() stores vectors, keeping at most capacity of them (the oldest go first). update() starts
 * from one cluster per stored vector and merges the two closest clusters (average linkage) while
 * their distance is at most distThresh. find() matches a vector to the closest cluster of at least
 * minClusterSize vectors within distThresh. save() and load() keep the state with Java
 * serialization.
 */
public class NNClusterAgglomerative extends NNCluster {
    private static final String TAG = NNClusterAgglomerative.class.getSimpleName();

    public static class Config {
        float distThresh;
        int minClusterSize;
        int capacity;
    }

    public static Config CreateConfig(float distThresh, int minClusterSize, int capacity) {
        Config cfg = new Config();
        cfg.distThresh = distThresh;
        cfg.minClusterSize = minClusterSize;
        cfg.capacity = capacity;
        return cfg;
    }

    private Config cfg;
    /** Stored vectors, oldest first. */
    private ArrayList<FaceAnalysis.Vector> vectors = new ArrayList<>();
    /** Clusters of the last update(); the index is the cluster id. */
    private ArrayList<ArrayList<FaceAnalysis.Vector>> clusters = new ArrayList<>();

    public NNClusterAgglomerative(Config cfg) {
        this.cfg = cfg;
    }

    /**
     * Mean distance over all pairs of one vector of a and one of b.
     */
    private static float linkage(List<FaceAnalysis.Vector> a, List<FaceAnalysis.Vector> b) {
        double sum = 0;
        for (FaceAnalysis.Vector va : a) {
            for (FaceAnalysis.Vector vb : b) {
                sum += FaceAnalysis.Vector.distance(va, vb);
            }
        }
        return (float) (sum / (a.size() * b.size()));
    }

    @Override
    protected boolean initImpl(Application application, Context baseContext) {
        return clearImpl();
    }

    @Override
    protected boolean clearImpl() {
        vectors = new ArrayList<>();
        clusters = new ArrayList<>();
        return true;
    }

    @Override
    protected boolean closeImpl() {
        return clearImpl();
    }

    @Override
    protected boolean pushImpl(List<FaceAnalysis.Vector> vecList) {
        vectors.addAll(vecList);
        while (vectors.size() > cfg.capacity) {
            vectors.remove(0);
        }
        return true;
    }

    @Override
    protected boolean updateImpl() {
        ArrayList<ArrayList<FaceAnalysis.Vector>> work = new ArrayList<>();
        for (FaceAnalysis.Vector v : vectors) {
            work.add(new ArrayList<>(Collections.singletonList(v)));
        }
        FaceAnalysis.Vector.buildCache(vectors);
        while (true) {
            int bestI = -1;
            int bestJ = -1;
            float best = cfg.distThresh;
            for (int i = 0; i < work.size(); i++) {
                if (flagInterrupted) {
                    Logger.w(TAG, "update: interrupted");
                    return false;
                }
                for (int j = i + 1; j < work.size(); j++) {
                    float d = linkage(work.get(i), work.get(j));
                    if (d <= best) {
                        best = d;
                        bestI = i;
                        bestJ = j;
                    }
                }
            }
            if (bestI < 0) {
                break;
            }
            work.get(bestI).addAll(work.remove(bestJ));
        }
        clusters = work;
        Logger.d(TAG, "update: " + vectors.size() + " vectors in " + clusters.size() + " clusters");
        return true;
    }

    @Override
    protected Result findImpl(FaceAnalysis.Vector vector) {
        Result result = new Result();
        List<FaceAnalysis.Vector> query = Collections.singletonList(vector);
        for (int id = 0; id < clusters.size(); id++) {
            ArrayList<FaceAnalysis.Vector> cluster = clusters.get(id);
            if (cluster.size() < cfg.minClusterSize) {
                continue;
            }
            float d = linkage(query, cluster);
            if (d <= cfg.distThresh && d < result.distance) {
                result.id = id;
                result.distance = d;
                result.count = cluster.size();
            }
        }
        return result;
    }

    @Override
    protected int getTotalCountImpl() {
        return vectors.size();
    }

    /**
     * Writes the version, the stored vectors and the clusters. The stream is left open.
     */
    @Override
    protected boolean saveImpl(OutputStream outputStream) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(outputStream);
            out.writeObject(clusterVersion);
            out.writeObject(vectors);
            out.writeObject(clusters);
            out.flush();
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "save: " + e);
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected boolean loadImpl(InputStream inputStream) {
        try {
            ObjectInputStream in = new ObjectInputStream(inputStream);
            String version = (String) in.readObject();
            ArrayList<FaceAnalysis.Vector> loadedVectors = (ArrayList<FaceAnalysis.Vector>) in.readObject();
            ArrayList<ArrayList<FaceAnalysis.Vector>> loadedClusters = (ArrayList<ArrayList<FaceAnalysis.Vector>>) in.readObject();
            clusterVersion = version;
            vectors = loadedVectors;
            clusters = loadedClusters;
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "load: " + e);
            return false;
        }
    }
}
