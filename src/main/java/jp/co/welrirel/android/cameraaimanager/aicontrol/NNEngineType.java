package jp.co.welrirel.android.cameraaimanager.aicontrol;

import android.app.Application;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import jp.co.welrirel.android.cameraaimanager.AILog;
import jp.co.welrirel.android.cameraaimanager.DeviceInfo;
import jp.co.welrirel.android.cameraaimanager.definition.Features;
import jp.co.welrirel.android.nnengine.EngineFactory;
import jp.co.welrirel.android.nnengine.EngineFactory.PerformancePreset;
import jp.co.welrirel.android.nnengine.EngineFactory.SnpeRuntime;
import jp.co.welrirel.android.nnengine.InferrerConfig;

/**
 * <div lang="ja">
 * NNEngineType
 * </div>
 *
 * <div lang="en">
 * NNEngineType
 * </div>
 */
public class NNEngineType {

  /**
   * <div lang="ja">
   * ログ出力用タグ
   * </div>
   *
   * <div lang="en">
   * Tags for log output
   * </div>
   *
   */
  private static final String TAG = NNEngineType.class.getSimpleName();

  /**
   * <div lang="ja">
   * 露出AI
   * </div>
   *
   * <div lang="en">
   * Exposure AI
   * </div>
   *
   */
  public static final String ENGINE_AES = "AE";

  /**
   * <div lang="ja">
   * シーンレコグナイザ
   * </div>
   *
   * <div lang="en">
   * Scene Recognizer
   * </div>
   *
   */
  public static final String ENGINE_SCN = "SR";

  /**
   * <div lang="ja">
   * オブジェクトディテクタ
   * </div>
   *
   * <div lang="en">
   * Object Detector
   * </div>
   *
   */
  public static final String ENGINE_OBJ = "OD";

  /**
   * <div lang="ja">
   * 顔追従エンジン
   * </div>
   *
   * <div lang="en">
   * Face Tracking Engine
   * </div>
   *
   */
  public static final String ENGINE_FAN = "FA";

  /**
   * <div lang="ja">
   * 構図最適化エンジン
   * </div>
   *
   * <div lang="en">
   * Composition Optimizer Engine
   * </div>
   *
   */
  public static final String ENGINE_CVF = "CV";

  /**
   * <div lang="ja">
   * 構図最適化エンジンの最大取得数。
   * </div>
   *
   * <div lang="en">
   * Maximum number of acquisitions of the composition optimization engine.
   * </div>
   *
   */
  private static final int MAX_CVF = 50;

  /**
   * <div lang="ja">
   * 構図最適化エンジンの取得閾値。
   * </div>
   *
   * <div lang="en">
   * Acquisition threshold of the composition optimization engine.
   * </div>
   *
   */
  private static final float CVF_THRESHOLD = 20.0f;

  /**
   * <div lang="ja">
   * 各AIエンンジによる出力結果のバージョンの先頭部分。
   * </div>
   *
   * <div lang="en">
   * The beginning of the version of the output result by each AI engine.
   * </div>
   *
   */
  private static final String VERSION_PREFIX = "1.0.0";

  /**
   * <div lang="ja">
   * OD,SR
   * </div>
   *
   * <div lang="en">
   * OD,SR
   * </div>
   *
   */
  public static final ArrayList<String> LIST_OBJ_SCN =
      new ArrayList<>(Arrays.asList(ENGINE_OBJ, ENGINE_SCN));

  /**
   * <div lang="ja">
   * OD
   * </div>
   *
   * <div lang="en">
   * OD
   * </div>
   *
   */
  public static final ArrayList<String> LIST_OBJ =
      new ArrayList<>(Arrays.asList(ENGINE_OBJ));

  /**
   * <div lang="ja">
   * SR
   * </div>
   *
   * <div lang="en">
   * SR
   * </div>
   *
   */
  public static final ArrayList<String> LIST_SCN =
      new ArrayList<>(Arrays.asList(ENGINE_SCN));

  /**
   * <div lang="ja">
   * AE,OD,SR,CV,FA
   * </div>
   *
   * <div lang="en">
   * AE,OD,SR,CV,FA
   * </div>
   */
  public static final ArrayList<String> LIST_AES_OBJ_SCN_CVF_FAN =
      new ArrayList<>(Arrays.asList(ENGINE_AES, ENGINE_OBJ,
          ENGINE_SCN, ENGINE_CVF, ENGINE_FAN));
  /**
   * <div lang="ja">
   * AE,OD,SR,CV
   * </div>
   *
   * <div lang="en">
   * AE,OD,SR,CV
   * </div>
   */
  public static final ArrayList<String> LIST_AES_OBJ_SCN_CVF =
      new ArrayList<>(Arrays.asList(ENGINE_AES, ENGINE_OBJ,
          ENGINE_SCN, ENGINE_CVF));
  /**
   * <div lang="ja">
   * OD,AE,SR,FA
   * </div>
   *
   * <div lang="en">
   * OD,AE,SR,FA
   * </div>
   *
   */
  public static final ArrayList<String> LIST_OBJ_AES_SCN_FAN =
      new ArrayList<>(Arrays.asList(ENGINE_OBJ, ENGINE_AES, ENGINE_SCN, ENGINE_FAN));
  /**
   * <div lang="ja">
   * OD,AE,SR
   * </div>
   *
   * <div lang="en">
   * OD,AE,SR
   * </div>
   *
   */
  public static final ArrayList<String> LIST_OBJ_AES_SCN =
      new ArrayList<>(Arrays.asList(ENGINE_OBJ, ENGINE_AES, ENGINE_SCN));

  /**
   * <div lang="ja">
   * OD,AE
   * </div>
   *
   * <div lang="en">
   * OD,AE
   * </div>
   *
   */
  public static final ArrayList<String> LIST_OBJ_AES =
      new ArrayList<>(Arrays.asList(ENGINE_OBJ, ENGINE_AES));

  /**
   * <div lang="ja">
   * AE
   * </div>
   *
   * <div lang="en">
   * AE
   * </div>
   *
   */
  public static final ArrayList<String> LIST_AES =
      new ArrayList<>(Arrays.asList(ENGINE_AES));

  /**
   * <div lang="ja">
   * CV
   * </div>
   *
   * <div lang="en">
   * CV
   * </div>
   *
   */
  public static final ArrayList<String> LIST_CVF =
      new ArrayList<>(Arrays.asList(ENGINE_CVF));

  /**
   * <div lang="ja">
   * FA
   * </div>
   *
   * <div lang="en">
   * FA
   * </div>
   *
   */
  public static final ArrayList<String> LIST_FAN =
      new ArrayList<>(Arrays.asList(ENGINE_FAN));

  /**
   * <div lang="ja">
   * OD,FA
   * </div>
   *
   * <div lang="en">
   * OD,FA
   * </div>
   *
   */
  public static final ArrayList<String> LIST_OBJ_FAN =
      new ArrayList<>(Arrays.asList(ENGINE_OBJ, ENGINE_FAN));

  /**
   * <div lang="ja">
   * 使用するエンジン一覧
   * </div>
   *
   * <div lang="en">
   * List of engines to use
   * </div>
   *
   */
  private ArrayList<String> mEngineList;

  /**
   * <div lang="ja">
   * コンストラクタ
   * </div>
   *
   * <div lang="en">
   * Constructor
   * </div>
   *
   */
  NNEngineType() {
    // Starts with no engines. makeConfig then returns an empty list, and changeEngineNumber logs
    // the first requested name as uninitialized.
    mEngineList = new ArrayList();
  }

  /**
   * <div lang="ja">
   * コンストラクタ
   * </div>
   *
   * <div lang="en">
   * Constructor
   * </div>
   *
   */
  NNEngineType(ArrayList<String> engineList) {
    // ArrayList.clone copies the list itself, so later adds or removes on the caller's list do not
    // change this object. A null argument throws NullPointerException here.
    mEngineList = (ArrayList<String>) engineList.clone();
  }

  /**
   * <div lang="ja">
   * AI Exposure 準備
   * </div>
   *
   * <div lang="en">
   * AI Exposure preparation
   * </div>
   *
   * @param application <div lang="ja">アプリとの連携に必要なAndroidのApplicationコンテキスト </div>
   *                    <div lang="en">Android application context required for integration with application </div>
   * @param inferrerConfigs <div lang="ja">[Out] 推論機ごとの情報を格納する仮設定情報</div>
   *                        <div lang="en">[Out] Temporary setting information that stores information for each inference machine.</div>
   */
  private void prepareAE(Application application, ArrayList<InferrerConfig> inferrerConfigs) {
    // The runtime is chosen in the order NPU, then DSP, then GPU. On NPU and DSP the exposure
    // config is built through prepareCvf with model name "cvfae" and the CV limits. The GPU path
    // uses prepareFrameScore with "ae" and the high-performance preset instead.
    InferrerConfig inferrerConfigFs;
    if (Features.ENGINE_NPU_ENABLE.isSupported()) {
      // AIP対応端末の場合
      final SnpeRuntime aipRuntime = SnpeRuntime.SRT_AIP;
      final PerformancePreset aipPreset = PerformancePreset.SPP_DEFAULT;
      inferrerConfigFs = EngineFactory.prepareCvf(application, "cvfae", MAX_CVF, CVF_THRESHOLD, false, aipRuntime, aipPreset);
    } else if (Features.ENGINE_DSP_ENABLE.isSupported()) {
      // DSP対応端末の場合
      final SnpeRuntime dspRuntime = SnpeRuntime.SRT_DSP;
      final PerformancePreset dspPreset = PerformancePreset.SPP_DEFAULT;
      inferrerConfigFs = EngineFactory.prepareCvf(application, "cvfae", MAX_CVF, CVF_THRESHOLD, false, dspRuntime, dspPreset);
    } else {
      // 従来端末の場合、GPUで動作させる。
      final SnpeRuntime gpuRuntime = SnpeRuntime.SRT_GPU;
      final PerformancePreset gpuPreset = PerformancePreset.SPP_HIGH_PERFORMANCE;
      inferrerConfigFs = EngineFactory.prepareFrameScore(application, "ae", gpuRuntime, gpuPreset);
    }
    // Exactly one config is appended per call, which keeps the output list in step with the order
    // of mEngineList.
    inferrerConfigs.add(inferrerConfigFs);
    }

  /**
   * <div lang="ja">
   * CV Exposure 準備
   * </div>
   *
   * <div lang="en">
   * CV Exposure preparation
   * </div>
   *
   * @param application     <div lang="ja">アプリとの連携に必要なAndroidのApplicationコンテキスト </div>
   *                        <div lang="en">Android application context required for integration with application </div>
   * @param inferrerConfigs <div lang="ja">[Out] 推論機ごとの情報を格納する仮設定情報</div>
   *                        <div lang="en">[Out] Temporary setting information that stores information for each inference machine.</div>
   */
  private void prepareCV(Application application, ArrayList<InferrerConfig> inferrerConfigs) {
    // Same NPU, DSP, GPU priority as the other engines, but the fallback is SRT_GPU16 rather than
    // SRT_GPU.
    SnpeRuntime runtime;
    if (Features.ENGINE_NPU_ENABLE.isSupported()) {
      runtime = SnpeRuntime.SRT_AIP;
    } else if (Features.ENGINE_DSP_ENABLE.isSupported()) {
      // DSP対応端末の場合
      runtime = SnpeRuntime.SRT_DSP;
    } else {
      // 従来端末の場合
      runtime = SnpeRuntime.SRT_GPU16;
    }
    // CVFエンジンの設定。
    final PerformancePreset preset = PerformancePreset.SPP_DEFAULT;
    // The default preset is used on every runtime. MAX_CVF (50) and CVF_THRESHOLD (20.0f) are
    // passed unchanged, and the boolean argument is always false here.
    InferrerConfig inferrerConfig = EngineFactory.prepareCvf(application, "cvf", MAX_CVF,
        CVF_THRESHOLD, false, runtime, preset);

    inferrerConfigs.add(inferrerConfig);
  }

  /**
   * <div lang="ja">
   * 顔追従エンジン 準備
   * </div>
   *
   * <div lang="en">
   * Face Tracking Engine Preparation
   * </div>
   *
   * @param application     <div lang="ja">アプリとの連携に必要なAndroidのApplicationコンテキスト </div>
   *                        <div lang="en">Android application context required for integration with application </div>
   * @param inferrerConfigs <div lang="ja">[Out] 推論機ごとの情報を格納する仮設定情報</div>
   *                        <div lang="en">[Out] Temporary setting information that stores information for each inference machine.</div>
   */
  private void prepareFA(Application application, ArrayList<InferrerConfig> inferrerConfigs) {
    final SnpeRuntime runtime;
    if (Features.ENGINE_NPU_ENABLE.isSupported()) {
      // AIP対応端末の場合
      runtime = SnpeRuntime.SRT_AIP;
    } else if (Features.ENGINE_DSP_ENABLE.isSupported()) {
      // DSP対応機種の場合
      runtime = SnpeRuntime.SRT_DSP;
    } else {
      // 従来機種の場合
      runtime = SnpeRuntime.SRT_GPU;
    }
    final PerformancePreset preset = PerformancePreset.SPP_DEFAULT;
    // Face analysis passes VERSION_PREFIX ("1.0.0") with model name "face". The preset is the
    // default on every runtime.
    InferrerConfig inferrerConfig = EngineFactory.prepareFaceAnalysis(application, "face", VERSION_PREFIX, runtime, preset);

    inferrerConfigs.add(inferrerConfig);
  }

  /**
   * <div lang="ja">
   * 物体認識エンジン 準備
   * </div>
   *
   * <div lang="en">
   * Object Recognition Engine Preparation
   * </div>
   *
   * @param application     <div lang="ja">アプリとの連携に必要なAndroidのApplicationコンテキスト </div>
   *                        <div lang="en">Android application context required for integration with application </div>
   * @param inferrerConfigs <div lang="ja">[Out] 推論機ごとの情報を格納する仮設定情報</div>
   *                        <div lang="en">[Out] Temporary setting information that stores information for each inference machine.</div>
   */
  private void prepareOD(Application application, ArrayList<InferrerConfig> inferrerConfigs) {
    // デバッグ設定内容を取得。
    final String debugEngine = SystemProperties.get("cameraai.debug.od_engine", "");
    InferrerConfig inferrerConfigFs;
    // The debug override applies only when DeviceInfo.isDebug() is true and the property is
    // non-empty. Its value is passed to prepareDetector as the model name.
    if (DeviceInfo.isDebug() && !debugEngine.isEmpty()) {
      final SnpeRuntime debugRuntime;
      // The debug path checks only DSP support, never NPU. It runs on DSP when DSP is supported
      // and on GPU otherwise.
      if (Features.ENGINE_DSP_ENABLE.isSupported()) {
        // DSP対応端末の場合
        // DSP
        debugRuntime = SnpeRuntime.SRT_DSP;
      } else {
        // 従来端末の場合
        // GPU
        debugRuntime = SnpeRuntime.SRT_GPU;
      }
      // パフォーマンスプリセットの設定
      final PerformancePreset preset = PerformancePreset.SPP_DEFAULT;
      inferrerConfigFs =
          EngineFactory.prepareDetector(application, debugEngine, 0.5f, debugRuntime, preset);
    } else {
      // On NPU and DSP, ODX support selects model "odx" instead of "od". The GPU path always uses
      // "od" with the high-performance preset. Every branch passes the same 0.5f to
      // prepareDetector.
      if (Features.ENGINE_NPU_ENABLE.isSupported()) {
        // AIP対応端末の場合
        if (Features.ENGINE_ODX_ENABLE.isSupported()) {
          // ODX対応端末の場合
          final SnpeRuntime aipRuntime = SnpeRuntime.SRT_AIP;
          final PerformancePreset aipPreset = PerformancePreset.SPP_DEFAULT;
          inferrerConfigFs =
              EngineFactory.prepareDetector(application, "odx", 0.5f, aipRuntime, aipPreset);
        } else {
          final SnpeRuntime aipRuntime = SnpeRuntime.SRT_AIP;
          final PerformancePreset aipPreset = PerformancePreset.SPP_DEFAULT;
          inferrerConfigFs =
              EngineFactory.prepareDetector(application, "od", 0.5f, aipRuntime, aipPreset);
        }
      } else if (Features.ENGINE_DSP_ENABLE.isSupported()) {
        // DSP対応端末の場合
        if (Features.ENGINE_ODX_ENABLE.isSupported()) {
          // ODX対応端末の場合
          // ODX(DSP)
          final SnpeRuntime dspRuntime = SnpeRuntime.SRT_DSP;
          final PerformancePreset dspPreset = PerformancePreset.SPP_DEFAULT;
          inferrerConfigFs =
              EngineFactory.prepareDetector(application, "odx", 0.5f, dspRuntime, dspPreset);
        } else {
          // ODX非対応端末の場合
          // OD(DSP)
          final SnpeRuntime dspRuntime = SnpeRuntime.SRT_DSP;
          final PerformancePreset dspPreset = PerformancePreset.SPP_DEFAULT;
          inferrerConfigFs =
              EngineFactory.prepareDetector(application, "od", 0.5f, dspRuntime, dspPreset);
        }
      } else {
        // 従来端末の場合
        // OD(GPU)
        final SnpeRuntime gpuRuntime = SnpeRuntime.SRT_GPU;
        final PerformancePreset gpuPreset = PerformancePreset.SPP_HIGH_PERFORMANCE;
        inferrerConfigFs =
            EngineFactory.prepareDetector(application, "od", 0.5f, gpuRuntime, gpuPreset);
      }
    }

    inferrerConfigs.add(inferrerConfigFs);
  }

  /**
   * <div lang="ja">
   * シーン解析エンジン 準備
   * </div>
   *
   * <div lang="en">
   * Scene Analysis Engine Preparation
   * </div>
   *
   * @param application     <div lang="ja">アプリとの連携に必要なAndroidのApplicationコンテキスト </div>
   *                        <div lang="en">Android application context required for integration with application </div>
   * @param inferrerConfigs <div lang="ja">[Out] 推論機ごとの情報を格納する仮設定情報</div>
   *                        <div lang="en">[Out] Temporary setting information that stores information for each inference machine.</div>
   */
  private void prepareSR(Application application, ArrayList<InferrerConfig> inferrerConfigs) {
    final SnpeRuntime runtime;
    final PerformancePreset preset;
    // Only the GPU fallback uses the high-performance preset; NPU and DSP use the default.
    if (Features.ENGINE_NPU_ENABLE.isSupported()) {
      // AIP対応端末の場合
      runtime = SnpeRuntime.SRT_AIP;
      preset = PerformancePreset.SPP_DEFAULT;
    } else if (Features.ENGINE_DSP_ENABLE.isSupported()) {
      // DSP対応端末の場合
      runtime = SnpeRuntime.SRT_DSP;
      preset = PerformancePreset.SPP_DEFAULT;
    } else {
      // 従来端末の場合
      runtime = SnpeRuntime.SRT_GPU;
      preset = PerformancePreset.SPP_HIGH_PERFORMANCE;
    }
    final InferrerConfig inferrerConfig =
        EngineFactory.prepareClassifier(application, "sr", runtime, preset);

    inferrerConfigs.add(inferrerConfig);
  }

  /**
   * <div lang="ja">
   * エンジン名リストを文字列にする。
   * </div>
   *
   * <div lang="en">
   * Convert engine name list to string
   * </div>
   *
   * @param engineList <div lang="ja">有効にするエンジンタイプ</div>
   *                   <div lang="en">Engine type to activate</div>
   * @return <div lang="ja">xx xx xx の形式の文字列</div>
   *         <div lang="en">String in the form of xx xx xx</div>
   */
  public static String toString(ArrayList<String> engineList) {
    // Example: ["OD", "SR"] gives "[ OD SR ]". Both null and an empty list give "[ ]".
    String ret = "[ ";
    if (engineList != null) {
      for (String e : engineList) {
        ret += e + " ";
      }
    }
    ret += "]";

    return ret;
  }

  /**
   * <div lang="ja">
   * 渡されたエンジン名リストを使用可能なエンジンの数値に変換する。
   * -1の場合は使用不可
   * </div>
   *
   * <div lang="en">
   * Convert the passed engine name list into a usable engine number.
   * If -1, it is unusable
   * </div>
   *
   * @param engines <div lang="ja">変換対象のエンジンのリスト</div>
   *                <div lang="en">List of engines to be converted</div>
   * @return <div lang="ja">変換後のエンジンの数値</div>
   *         <div lang="en">Engine value after conversion</div>
   */
  public int[] changeEngineNumber(ArrayList<String> engines) {
    // Maps each name to its index in mEngineList. For example, mEngineList [AE, OD, SR] with
    // engines [SR, AE] gives [2, 0]. The result always has engines.size() entries. A null argument
    // throws before the try is entered.
    int[] ret = new int[engines.size()];
    Arrays.fill(ret, -1);
    try {
      for (int i = 0; i < engines.size(); i++) {
        int n = mEngineList.indexOf(engines.get(i));
        // An unknown name stops the loop, and the exception is only logged. Entries from that
        // position on stay -1 (unusable).
        if (n == -1) {
          throw new IllegalArgumentException("Uninitialized engineType : " + engines.get(i));
        }
        ret[i] = n;
      }
    } catch (Exception e) {
      AILog.w(TAG, "changeEngineNumber()", e);
    }

    return ret;
  }

  /**
   * <div lang="ja">
   * mEngineListにengineListで指定されたエンジンが含まれているか？判定
   * </div>
   *
   * <div lang="en">
   * Determine whether mEngineList contains the engine specified by engineList
   * </div>
   *
   * @param engineList <div lang="ja">有効にするエンジンタイプ</div>
   *                   <div lang="en">Engine type to activate</div>
   * @return <div lang="ja">すべて含まれている場合true</div>
   *         <div lang="en">true if all are contained</div>
   */
  public boolean contains(ArrayList<String> engineList) {
    // An empty engineList returns true. A null one throws NullPointerException in the for-each.
    boolean ret = true;
    for (String engineName : engineList) {
      if (!mEngineList.contains(engineName)) {
        ret = false;
        break;
      }
    }
    return ret;
  }

  /**
   * <div lang="ja">
   * 現在保持しているエンジンタイプを取得する。
   * </div>
   *
   * <div lang="en">
   * Gets the engine type currently held.
   * </div>
   *
   * @return <div lang="ja">有効にするエンジンタイプ</div>
   *         <div lang="en">Engine type to activate</div>
   */
  public ArrayList<String> getList() {
    // Returns the internal list, not a copy. Changes made by the caller alter this object's
    // engines and the indices returned by changeEngineNumber.
    return mEngineList;
  }

  /**
   * <div lang="ja">
   * エンジン設定を追加する。
   * </div>
   *
   * <div lang="en">
   * Add engine configuration.
   * </div>
   *
   * @param engineList <div lang="ja">有効にするエンジンタイプ</div>
   *                   <div lang="en">Engine type to activate</div>
   */
  public void join(ArrayList<String> engineList) {
    mEngineList.addAll(engineList);
    // Duplicates are removed by passing through a HashSet, which does not keep insertion order.
    // After join, an engine's index can change, and with it the results of changeEngineNumber and
    // the order of makeConfig.
    mEngineList = new ArrayList<>(new HashSet<>(mEngineList));
  }

  /**
   * <div lang="ja">
   * 保持しているエンジンごとの推論機設定を作成する。
   * </div>
   *
   * <div lang="en">
   * Creates the inferrer configuration for each engine held.
   * </div>
   *
   * @param application <div lang="ja">アプリとの連携に必要なAndroidのApplicationコンテキスト</div>
   * <div lang="en">Android application context required for integration with the application</div>
   * @return <div lang="ja">推論機ごとの情報を格納する仮設定情報</div>
   *         <div lang="en">Temporary setting information that stores information for each inference machine</div>
   */
  public List<InferrerConfig> makeConfig(Application application) {
    AILog.d(TAG, "makeConfig() engine=" + toString(mEngineList));

    ArrayList<InferrerConfig> ret = new ArrayList<>();
    try {
      // Configs are appended in mEngineList order, one per known engine. An unknown name is logged
      // and adds none, so every later config sits one place earlier than its engine's index.
      for (String engineType : mEngineList) {
        switch (engineType) {
          case ENGINE_AES:
            prepareAE(application, ret);
            break;

          case ENGINE_SCN:
            prepareSR(application, ret);
            break;

          case ENGINE_OBJ:
            prepareOD(application, ret);
            break;

          case ENGINE_CVF:
            prepareCV(application, ret);
            break;

          case ENGINE_FAN:
            prepareFA(application, ret);
            break;

          default:
            AILog.w(TAG, "Unknown Engine : " + engineType);
            break;
        }
      }
    } catch (Exception e) {
      // An exception from any prepare method ends the loop, but the configs built so far are still
      // returned.
      AILog.w(TAG, "makeConfig()", e);
    }

    return ret;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return toString(mEngineList);
  }
}
