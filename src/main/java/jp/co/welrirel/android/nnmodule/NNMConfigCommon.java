package jp.co.welrirel.android.nnmodule;

public class NNMConfigCommon {
    /**
     * Groups runtimes by backend; the four SNPE entries differ only by processor.
     */
    public enum RuntimeGroup {
        /** Running on SNPE CPU */
        RG_SNPE_CPU,
        /** Running on SNPE GPU */
        RG_SNPE_GPU,
        /** Running on SNPE DSP */
        RG_SNPE_DSP,
        /** Running on SNPE AIX */
        RG_SNPE_AIX,
        /** Running on TensorFlow */
        RG_TF,
        /** Running on TF Lite */
        RG_TFLITE
    }
    /**
     * Serial execution is the only policy defined.
     */
    public enum SchedulingPolicy {
        /**
         * Request sequential execution
         */
        SP_SERIAL
    }
}
