/*
 * Holds 512-float face feature vectors and measures the distance between two of them as 1 minus
 * their dot product. buildCache fills one shared pairwise matrix for a list and stamps each vector
 * with its row, so distance can read the matrix instead of recomputing. toString and
 * setVector(String) exchange a vector as 4096 hex characters, four big-endian bytes per float.
 */
package jp.co.welrirel.android.nnmodule;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FaceAnalysis {
    public static class Result {
        private String version;
        private List<Vector> vectors;

        public long tsFrame, tsReport;

        public Result() {
            vectors = new ArrayList<>();
        }

        public void appendVector(final Vector vector) {
            vectors.add(vector);
        }

        public List<Vector> getVectors() {
            return vectors;
        }

        public String getVersion() {
            return version;
        }

        /**
         * Copies the list, unlike getVectors, which hands out the live one.
         */
        public void setVectors(final List<Vector> vectors) {
            this.vectors = new ArrayList<>(vectors);
        }

        public void setVersion(String version) {
            this.version = version;
        }
    }

    public static class Vector implements Serializable {
        private static final long serialVersionUID = -704270633679280938L;
        private float[] vector;
        // distanceに高速化のためのキャッシュ機構
        transient float[][] distCache = null;
        transient int cache_index = -1;

        public Vector() {
            vector = new float[512];
        }

        /**
         * Clearing distCache first forces distance to compute from the floats while the matrix is
         * filled, rather than read a stale shared matrix. Only the lower triangle is computed and
         * mirrored; the diagonal stays 0.
         */
        static float[][] buildCache(List<Vector> vs) {
            float[][] cache = new float[vs.size()][vs.size()];
            // Clear old cache settings
            for (int i = 0; i < vs.size(); i++) {
                vs.get(i).distCache = null;
            }

            for (int i = 0; i < vs.size(); i++) {
                Vector vi = vs.get(i);
                vi.cache_index = i;

                for (int j = 0; j < i; j++) {
                    cache[i][j] = cache[j][i] = distance(vi, vs.get(j));
                }
            }

            for (int i = 0; i < vs.size(); i++) {
                vs.get(i).distCache = cache; // 全部同じことをするけど…
            }

            return cache;
        }

        public static float distance(Vector v1, Vector v2) {
            // The cache applies only when both vectors hold the same matrix from one buildCache
            // call.
            if ((v1.distCache == v2.distCache) && (v1.distCache != null) &&
                (v1.cache_index >= 0) && (v2.cache_index >= 0)) {
                return v1.distCache[v1.cache_index][v2.cache_index];
            }

            double ip = 0;

            for (int i = 0; i < v1.vector.length; i++) {
                ip += ((double) v1.vector[i] * v2.vector[i]);
            }

            return (float) (1.0 - ip);
        }

        public float[] getVector() {
            return vector;
        }

        public void setVector(final String encoded) {
            // 512 floats, 4 bytes each, 2 hex characters per byte gives 4096; any other length
            // leaves the vector unchanged.
            if (encoded.length() != 4096) {
                return;
            }

            byte[] one_val = new byte[4];
            ByteBuffer bb = ByteBuffer.allocate(4);

            for (int index = 0; index < 512; index++) {
                for (int size = 0; size < 4; size++) {
                    // Byte 2 of float 1 starts at 1 * 8 + 2 * 2 = 12.
                    final int offset = (index * 2 * 4) + (size * 2);
                    one_val[size] = (byte) ((Character.digit(encoded.charAt(offset), 16) << 4) |
                                            Character.digit(encoded.charAt(offset + 1), 16));
                }

                bb.put(one_val);
                // put left the position at 4; rewind lets getFloat read those bytes big-endian,
                // and clear readies the buffer for the next put.
                bb.rewind();
                this.vector[index] = bb.getFloat();
                bb.clear();
            }
        }

        public void setVector(final float[] newVector) {
            // Copies into the front of the array; a shorter array leaves the tail as it was.
            if ((newVector == null) || (vector.length < newVector.length)) {
                return;
            }

            System.arraycopy(newVector, 0, vector, 0, newVector.length);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            ByteBuffer bb = ByteBuffer.allocate(4);

            for (float f : vector) {
                // putFloat fills all four bytes, and clear is needed so the next putFloat does not
                // overflow the buffer.
                for (byte b : bb.putFloat(f).array()) {
                    sb.append(String.format(Locale.ROOT, "%02X", b));
                }

                bb.clear();
            }

            return sb.toString();
        }
    }
}
