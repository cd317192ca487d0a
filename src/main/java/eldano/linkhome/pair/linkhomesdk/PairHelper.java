/*
 * Connects one helper object to DeviceController. The class implements seven listener and callback
 * interfaces, and initSdk passes this same instance to the controller at init and in each register
 * call, so controller events arrive at the override methods at the end. initSdk takes a Context,
 * sets up the controller, then makes a long run of calls on the single instance returned by
 * getInstance, in the order written. Every override has an empty body, so events that reach them
 * have no effect.
 */
package eldano.linkhome.pair.linkhomesdk;

import android.content.Context;

import eldano.linkhome.DeviceController;
import eldano.linkhome.pair.link.LinkCallback;
import eldano.linkhome.pair.link.LinkInfo;
import eldano.linkhome.pair.link.LinkStateCallback;
import eldano.linkhome.pair.link.PairModel;
import eldano.linkhome.pair.push.BreakerListener;
import eldano.linkhome.pair.push.ConnectionListener;
import eldano.linkhome.pair.push.DeviceCallback;
import eldano.linkhome.pair.push.DeviceEventListener;
import eldano.linkhome.pair.push.PairProgressListener;

/**
 * Because one object satisfies all the interfaces, a single reference can be handed to
 * connectServerWithTimeout, setDeviceCallback, addPairProgressListener, addBreakerListener and the
 * other register calls.
 */
public class PairHelper implements ConnectionListener, DeviceCallback, BreakerListener, DeviceEventListener,
        PairProgressListener, LinkCallback, LinkStateCallback {


    /**
     * Runs the controller calls in one fixed sequence. DeviceController.init gets this
     * helper before getInstance is asked for the controller used by every later call.
     */
    void initSdk(Context context) {
        DeviceController.init(context, this);
        // This local reference is the only handle used below, so every later call in this method
        // acts on whichever instance getInstance returns for this context.
        DeviceController deviceController = DeviceController.getInstance(context);

        /* 初始化SDK */
        deviceController.initSdk( );

        /* 认证接口 */
        deviceController.authenticate("YOUR_APP_KEY");

        /* 设定数据库的路径 */
        deviceController.setDatabasePath("");

        /* 初始化连接服务器 */
        deviceController.connectServer("", "", "", PairModel.CIRCLE,null);
        // Unlike connectServer above, which passes null as its last argument, this call passes the
        // helper itself, so results of this connection can reach the callbacks below; the value
        // 100 carries no unit in this code.
        deviceController.connectServerWithTimeout("", "", "", 100, PairModel.CIRCLE, this);

        /* 注册回调接口 */
        deviceController.setDeviceCallback(this);
        /* 绑定回调 */
        deviceController.addPairProgressListener(this);
        /* 熔断器监听 */
        deviceController.addDeviceEventListener(this);
        /* 连接取消回调 */
        deviceController.addConnectionListener(this);
        /* 操作连接的接口 */
        deviceController.setConnectionOperationListener(this);

        /* 启动链接 */
        deviceController.startConnection();
        /* 关闭服务 */
        deviceController.closeService();
        /* 断开连接 */
        deviceController.disconnect();

        /* 开始设备批量控制 */
        deviceController.startBatchControl(1, 2, 1, 33, 22, 1, 44);
        /* 批量操作设备 */
        deviceController.batchOperateDevices(null, 11, 2, 22, 1, 1, 11);


        /* 预设模式 */
        /* true-是 ,false-否*/
        deviceController.setPresetMode(true);


        /* 获取定时 */
        deviceController.getTiming("");
        /* 获取实时开关量 */
        deviceController.getRealtimeSwitchState("");
        /* 设置负载门限数号 */
        deviceController.setLoadThresholdNumber("");
        /* 获取预设模式 */
        deviceController.getPresetMode("");
        /* 获取负定义数号 */
        deviceController.getNegativeDefinitionNumber("");
        /* 获取自定义数号 */
        deviceController.getCustomNumber(null);
        /* 获取单片机版本 */
        deviceController.getMcuVersion("");


        /* 获取数据库表 */
        deviceController.getDatabaseTable("");
       /* 获取数据 */
        deviceController.getData("");

        /* 获取负载配置表 */
        deviceController.getLoadConfigTable("");

        /* 获取负载名称 */
        deviceController.getLoadName("", "1", "");
        /* 获取大棚标识 */
        deviceController.getGreenhouseFlag("");

        /* 获取情景号 */
        deviceController.getSceneNumber("");
        /* 获取情景名字 */
        deviceController.getSceneName("");

        /* 获取情景类型 */
        deviceController.getSceneType("");
        /* 获取是否可更新标识符 */
        deviceController.getUpdatableFlag("", "");
        /* 获取版本信息 */
        deviceController.getVersionInfo("", "1", "");
        /* 获取自定义模式模式名字 */
        deviceController.getCustomModeName(1, "", "");
        /* 获取预留口 */
        deviceController.getReservedPort("");

        /* 主机情景控制 */
        deviceController.hostSceneControl();
        /* 主机情景名称 */
        deviceController.hostSceneName(1, "", "", "");
        /* 门限设定 */
        deviceController.setThreshold("", "");
        /* 大棚版本 */
        deviceController.getGreenhouseVersion("", "");
        /* 创建数据库 */
        deviceController.createDatabase("");
        /* 获取自定义预留口 */
        deviceController.getCustomReservedPort("");


        /* 读取负载数据是否上传标识符 */
        deviceController.readLoadUploadFlag("");
        /* 请求打开开关 */
        deviceController.requestOpenSwitch();
        /* 下发已配置固定开关量 (08表名) */
        deviceController.sendConfiguredFixedSwitches( String.class);
        /* 负载控制 */
        deviceController.controlLoad("");
        /* 获取负载开关量 */
        deviceController.getLoadSwitchState("");


        /* 初始化mqtt服务 */
        deviceController.initMqttService("");
        // Runs directly after initMqttService, and both come before the getMqttDeviceState call
        // further down in this sequence.
        deviceController.configureMqtt("");
        /* 获取 K的全局变量*/
        deviceController.getGlobalK("");
        /* 设置当前的服务类型*/
        deviceController.setServiceType();
        /* 获取负载是否连接*/
        deviceController.isLoadConnected("");
        /* 获取当前服务类型*/
        deviceController.getServiceType("");
        /* 门限数号获取*/
        deviceController.getThresholdNumber();
        /* 打开指定的Q开关量*/
        deviceController.openQSwitch("", 1);
        /* 打开情景状态*/
        deviceController.openSceneState(1, 2, 1, 1);
        /* 获取所有情景状态*/
        deviceController.getAllSceneStates("1");
        /* 获取情景开关量*/
        deviceController.getSceneSwitchState(1, 1, 1, 1, 1, 1);

        /* 回路断开监听*/
        deviceController.addBreakerListener(this);

        /* 获取路的断开标识*/
        deviceController.getCircuitBreakFlag("");
        /* 远程打开指定回路/情景*/
        deviceController.remoteOpen("", "");

        /* 单独设备的 预设模式 数号获取*/
        deviceController.getDevicePresetModeNumber("");
        /* 第三方操控*/
        deviceController.thirdPartyControl("");
        /* 主机账号登出*/
        deviceController.logoutHost("");
        /* 认证*/
        deviceController.verify("");

        /* 回路远程关闭*/
        deviceController.remoteClose("", "");

        /* 退出所有情景*/
        deviceController.exitAllScenes("");
        /* 请求当前设备信息*/
        deviceController.requestDeviceInfo("");

        /* 请求全局管理员的登录账号*/
        deviceController.requestAdminAccount("");
        /* 获取手机端在云端的是否注册状态*/
        deviceController.getCloudRegistrationState("");
        /* 上锁函数*/
        deviceController.lock("");
        /* 获取回路和情景个数*/
        deviceController.getCircuitAndSceneCount("");
        /* 解锁函数*/
        deviceController.unlock("");
        /* 获取断开回路的flag类型*/
        deviceController.getBreakFlagType("");

        /* 删除错误情景*/
        deviceController.deleteInvalidScene("", "");

        /* 设置UDP的监听服务回调*/
        deviceController.setDeviceCallback(this);

        /* 设置 Breaker 的监听回调*/
        deviceController.setBreakerListener(this);

        /* 移除设备状态改变的回调*/
        deviceController.removeDeviceEventListener(this);

        /* 移除配对进度的监听回调*/
        deviceController.removePairProgressListener(this);
        /* 功能查询*/
        deviceController.queryFunctions("");

        /* 负载工况*/
        deviceController.getLoadCondition("");

        /* 获取自定义模式*/
        deviceController.getCustomMode("");

        /* 情景号获取情景名*/
        deviceController.getSceneNameByNumber("");
        /* 获取情景工况*/
        deviceController.getSceneCondition("");

        /* 模式转换*/
        deviceController.switchMode("");

        /* mqtt 下的获取设备状态*/
        deviceController.getMqttDeviceState(1);

        /* 回收资源 */
        deviceController.release();

        /* 自定义模式*/
        deviceController.setCustomMode("");
        /* 获取情景状态*/
        deviceController.getSceneState("");
        /* 获取数据库数量*/
        deviceController.getDatabaseCount(1);
        /* 循环控制*/
        deviceController.loopControl("");
        /* 循环模式*/
        deviceController.setLoopMode("");
        /* 情景回路个数获取*/
        deviceController.getSceneCircuitCount(1, 1, 1, 1);
        /* 回路开启自定义的时间戳*/
        deviceController.setCircuitOpenTimestamp("");
        /* 回路关闭闭自定义的时间戳*/
        deviceController.setCircuitCloseTimestamp("");
        /* 获取大棚所有*/
        deviceController.getAllGreenhouse("");
    }


    /**
     * Empty body: any warning code and message delivered here are dropped.
     */
    @Override
    public void onPairWarning(int code, String message) {

    }

    /**
     * Empty body: error codes and messages are ignored, so a failed pairing leaves no trace in
     * this class.
     */
    @Override
    public void onPairError(int code, String message) {

    }

    /**
     * Progress reports, identified by connection id with a current value and a serial number, are
     * discarded.
     */
    @Override
    public void onProgressUpdate(String connectId, int current, int serial) {

    }

    /**
     * The reported device id is not stored anywhere.
     */
    @Override
    public void onDeviceId(String deviceId) {

    }

    /**
     * Pair status arrives with load and user numbers and an int pairing indicator; none of it is
     * kept.
     */
    @Override
    public void onPairStatus(String device, int loadNumber, int userNumber,
                             int isPair, int serial) {
    }

    /**
     * Failure code and message are ignored.
     */
    @Override
    public void onPairFailure(int code, String message) {

    }

    /**
     * The start, end and count values and the values array for a device are received but not used.
     */
    @Override
    public void onPairRange(String device, int start, int end, int count, int[] values) {

    }

    /**
     * The boolean flag for a device is not recorded.
     */
    @Override
    public void onPairFlag(String device, boolean flag) {

    }

    /**
     * State changes with their serial number are dropped.
     */
    @Override
    public void onPairStateChange(String device, int state, int serial) {

    }


    /**
     * Notices are ignored in the same way as warnings and errors.
     */
    @Override
    public void onPairNotice(int code, String message) {

    }

    /**
     * The LinkInfo result is received and dropped.
     */
    @Override
    public void onLinkResult(LinkInfo linkInfo) {

    }
}
