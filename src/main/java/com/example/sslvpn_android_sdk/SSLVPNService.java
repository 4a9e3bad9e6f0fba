/*
 * Runs an Android VPN service that carries device traffic to an SSL VPN server over an
 * IPsec-encoded UDP channel. onStartCommand resets the shared static state, registers a
 * connectivity receiver and starts a worker thread running run(). That thread probes the server
 * version, fetches tunnel, user and resource data over HTTPS as XML or JSON, configures the
 * Builder, establishes the TUN interface, and then loops in startTun copying packets both ways.
 * handleMessage, on the Handler's thread, waits for two separate success signals, starts the HTTP
 * keepalive timer and turns error codes into replies through VPNServiceManager. Most state is
 * static and shared by the worker, the handler, the timer task and the access-log threads.
 */
package com.example.sslvpn_android_sdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSLVPNService extends VpnService implements Handler.Callback,
		Runnable {

	/** VPN通道连接超时时间 */
	private static final int CONN_TIMEOUT_COUNT = 30000;
	/**
	 * UDP port used when the manager's default port is 0; PORT_442 plays the same role for the
	 * spare port, which the handshake loop switches to from its fourth attempt on.
	 */
	private static final int PORT_1701 = 1701;
	private static final int PORT_442 = 442;
	/** VPN服务名 */
	public final static String VPNSERVICE_NAME = "com.example.sslvpn_android_client.SSLVPNService";

	private static final String TAG = "SSLVPNService";

	// soketConntion连接成功标识
	public static final int VPN_SERVICE_CONNECT_SUCCESS_LOGIN = 20011;
	/**
	 * Success needs both signals: LOGIN is posted by startTun once IPsec is ready, RECEIVER comes
	 * from outside this class. They may arrive in either order, and flagSuccess remembers
	 * whichever came first.
	 */
	public static final int VPN_SERVICE_CONNECT_SUCCESS_RECEIVER = 20012;

	// 获得数据包TCP协议的值
	private static final int IPPROTO_TCP = 6;
	// 获得数据包UDP协议的值
	private static final int IPPROTO_UDP = 17;

	/**
	 * Set in connectSuccess and cleared at the end of disconnect.
	 */
	public static boolean isOnline;// 在线标志
	private static CookieSyncManager cookieSyncManager;

	/**
	 * Created only while null, so it keeps the service instance that first created it as its
	 * callback.
	 */
	public static Handler mHandler = null;
	private static Thread mThread;

	// used for vpn_service_funtion
	private static ParcelFileDescriptor mInterface;

	// connect UDP Channel
	private static DatagramChannel tunnel = null;
	/**
	 * Streams on the TUN descriptor, opened in startTun after IPsec init and closed in disconnect.
	 */
	private static FileInputStream in = null;
	private static FileOutputStream out = null;
	// socketConn success标志
	private static int flagSuccess;

	// cookieValue
	private static String cookies;

	/**
	 * The worker thread in run() fills the three endpoint paths below according to sslvpnVersion.
	 */
	public static String session; // cookie中的session
	public static String urlTapInfo;
	public static String urlUserInfo;
	public static String urlSA;
	public static float sslvpnVersion;

	public static InputStream is;
	public static Message msg;

	// output logs of accessing resource
	private static Set<String> ipSet;

	// 保活计时器
	private static Timer timerAlive;

	/**
	 * Only one keepalive task exists at a time; null means none is scheduled.
	 */
	private static TimerTask taskAlive;

	/**
	 * Delay before the first keepalive and the interval between runs, in milliseconds, passed to
	 * timerAlive.schedule.
	 */
	private static int TIMER_DELAY = 30 * 1000;// 定时器延迟时间
	private static int TIMER_PERIOD = 30 * 1000;// 定时器执行的间隔

	/**
	 * Set by sendKeepalive when the server answers 0, 18 or 19, so startTun's catch stops instead
	 * of reconnecting.
	 */
	private static boolean isTimeOutFlag;// 超时标志
	/**
	 * Set in onDestroy before the worker is interrupted, so startTun's catch leaves the retry
	 * loop.
	 */
	private static boolean isVpnServiceStop;// VPNService是否关闭的标志

	// keepalive flag
	private static int flagAlive;

	// Recv/Send Bytes
	private static long Recv_Bytes;
	/**
	 * Send_Bytes adds the encoded lengths written to UDP and Recv_Bytes the decoded lengths
	 * written to TUN. Both are reported by sendKeepalive.
	 */
	private static long Send_Bytes;

	/**
	 * Reset when startTun begins and on every decoded inbound packet; sendKeepalive reports the
	 * seconds elapsed since then.
	 */
	private static long tapTime;

	// 保活接口返回的状态信息
	private String sendKeepalive_statusMsg;

	// 自定义设备状态广播接收器
	private DeviceStateReceiver mDeviceStateReceiver = null;

	// VPN通道配置
	private Builder builder = new Builder();

	// IpSec service
	private MyIPSec myIPSec = new MyIPSec();

	/**
	 * Singleton fetched again on every start; it holds the host, session, resource lists and error
	 * code shared with the rest of the SDK.
	 */
	VPNServiceManager vpnServiceManager = null;
	/** IP网络资源 */
	public List<Res_IP> res_IPs = null;
	/** 快捷方式网络资源 */
	public List<Res_ShortCut> res_ShortCuts = null;
	/** WEB网络资源 */
	public List<Res_Web> res_Webs = null;

	/**
	 * Reset to null by keepaliveTask so the first request builds the virtualRequest URL; after
	 * three IO failures sendKeepalive points it at the IP keep-alive path.
	 */
	private URL urlKeepAlive = null;// 远程保活接口

	/**
	 * Resets the per-session flags and the access-log set, re-registers the connectivity receiver
	 * and starts the worker thread. START_NOT_STICKY means the system will not restart the service
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogTool.Log(Log.INFO, TAG,
				"onStartCommand() intent-->" + intent);
		vpnServiceManager = VPNServiceManager.getVpnServiceManager();

		// Cookie syncing runs while the tunnel is up; disconnect stops it.
		cookieSyncManager = CookieSyncManager.createInstance(this);
		cookieSyncManager.startSync();

		VPNServiceManager.isExitFlag = false;
		// 不是由于超时退出VPNService
		isTimeOutFlag = false;
		isVpnServiceStop = false;
		flagSuccess = 0;

		// Get cookie session
		cookies = VPNServiceManager.cookies;

		// The handler's looper is the thread that called onStartCommand, so handleMessage runs
		// there rather than on the worker.
		if (mHandler == null) {
			// 初始化Handler
			mHandler = new Handler(SSLVPNService.this);
		}

		if (ipSet != null) {
			ipSet.clear();
		} else {
			ipSet = new TreeSet<String>();
		}

		// Unregistering first avoids a second receiver being registered when the service is
		// started again.
		if (mDeviceStateReceiver != null) {
			unregisterDeviceStateReceiver();
		}
		registerDeviceStateReceiver(mHandler);

		// service是用来处理VPN业务的线程。
		mThread = new Thread(this, "SSLVPNThread");
		// run() is synchronized, so a new worker started on the same instance waits until the
		// previous run has returned.
		mThread.start();

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LogTool.Log(Log.INFO, TAG, "onDestroy()");
		super.onDestroy();
		// The stop flag must be set before stopThread so the interrupt is read as a shutdown
		// rather than as a reconnectable failure.
		isVpnServiceStop = true;

		stopThread();
		unregisterDeviceStateReceiver();
	}

	// 取消mThread对象。
	private void stopThread() {
		// Interrupting only raises InterruptedException at one of the worker's sleeps, in
		// handshake or in the idle branch of startTun. startTun's catch then ends the loop only if
		// an exit, timeout or stop flag is set; otherwise it treats the interrupt as a
		// reconnectable failure.
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
	}

	// SocketService连接成功接口
	private void connectSuccess() {
		// Cleared so that a later reconnect has to collect both signals again.
		flagSuccess = 0;
		isOnline = true;// 在线标志

		// Starts the HTTP keepalive timer only once the tunnel is confirmed up.
		keepaliveTask();

		mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS);
	}

	// 构造消息。
	private void sendMessage(int flagView, int obj) {
		// The message payload is built by VPNServiceManager from the reply type, the code and a
		// localized reason text, then handed back to the manager to deliver.
		msg = Message.obtain();
		msg.obj = VPNServiceManager.makeMessage(flagView, obj,
				vpnServiceManager.makeReason(getApplicationContext(), obj));
		vpnServiceManager.sendMessage(SSLVPNService.this, msg);
	}

	/**
	 * Coordinates connection state. The two success codes act as a rendezvous, fatal codes stop
	 * the service, and everything else is forwarded to the client as a REPLY_START_VPN_SERVICE
	 * message.
	 */
	@Override
	public boolean handleMessage(Message message) {
		LogTool.Log(Log.INFO, TAG, "handleMessage() "
				+ message.what);
		if (null != message) {
			msg = Message.obtain();
			switch (message.what) {
			case VPN_SERVICE_CONNECT_SUCCESS_LOGIN:
				// The receiver signal came first, so this second signal completes the pair.
				if (flagSuccess == VPN_SERVICE_CONNECT_SUCCESS_RECEIVER) {
					connectSuccess();
				} else {
					// Without VPN network info no receiver signal is expected, so success is
					// declared after a delay of 50 ms per IP and shortcut resource, capped at 5 s.
					// For example, 30 + 10 resources wait 2000 ms, while 120 resources would give
					// 6000 ms and are capped to 5000.
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager
							.getNetworkInfo(ConnectivityManager.TYPE_VPN);
					if (null == networkInfo) {
						LogTool.Log(Log.INFO, TAG, "No VPN Broadcast");
						new Thread(new Runnable() {
							public void run() {
								try {
									int time = (vpnServiceManager.getRes_IPs()
											.size() + vpnServiceManager
											.getRes_ShortCuts().size()) * 50;
									Thread.sleep(time > 5000 ? 5000 : time);
									connectSuccess();
								} catch (InterruptedException e) {
									LogTool.printStackTrace(e);
								}
							}
						}).start();
					} else {
						// A VPN network exists, so the receiver's signal is awaited.
						flagSuccess = VPN_SERVICE_CONNECT_SUCCESS_LOGIN;
					}
				}
				return true;
			case VPN_SERVICE_CONNECT_SUCCESS_RECEIVER:
				if (flagSuccess == VPN_SERVICE_CONNECT_SUCCESS_LOGIN) {
					connectSuccess();
				} else {
					// The login signal has not come yet; remember that the receiver's did.
					flagSuccess = VPN_SERVICE_CONNECT_SUCCESS_RECEIVER;
				}
				return true;
			case VPNServiceManager.VPN_SERVICE_CONNECT_SUCCESS:
				// Relays the success posted by connectSuccess to the client.
				sendMessage(VPNServiceManager.REPLY_START_VPN_SERVICE, message.what);
				return true;
			// A user exit records no error, so disconnect's check on the error code will not post
			// a CONNECT_CLOSED notice.
			case VPNServiceManager.VPN_SERVICE_CONNECT_EXIT:
				vpnServiceManager.setErrorCode(VPNServiceManager.VPN_SERVICE_NO_ERROR);
				stopThread();
				return true;
			// Fatal codes: the code is recorded before stopping so disconnect sees an error and
			// posts no extra closed notice, then the client is told.
			case VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN:
			case VPNServiceManager.VPN_SERVICE_TIME_OUT_ERROR:
			case VPNServiceManager.VPN_SERVICE_ONLINT_TIME_OVER:
			case VPNServiceManager.NETWORK_CONNECTION_ERROR:
			case VPNServiceManager.VPN_SERVICE_CONNECT_CLOSED:
			case VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR:
			case VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED:
			case VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED:
			case VPNServiceManager.VPN_SERVICE_GET_SA_FAILED:
			case VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM:
				// 连接失败或断开：停止服务
				vpnServiceManager.setErrorCode(message.what);
				vpnServiceManager.stopService(this);
				sendMessage(VPNServiceManager.REPLY_START_VPN_SERVICE, message.what);
				return true;
			// Only informs the client; startTun's retry loop is already reconnecting.
			case VPNServiceManager.VPN_SERVICE_RECONNECT:
				sendMessage(VPNServiceManager.REPLY_START_VPN_SERVICE, message.what);
				return true;

			// Unknown codes are recorded and relayed, but the service keeps running.
			default:
				vpnServiceManager.setErrorCode(message.what);
				sendMessage(VPNServiceManager.REPLY_START_VPN_SERVICE, message.what);
				return true;
			}
		}

		return true;
	}

	/**
	 * Worker body. A nonzero server version selects the JSON action endpoints; zero, which also
	 * results from a failed or unparsable probe, selects the legacy XML endpoints. disconnect
	 * always runs at the end, whatever happened.
	 */
	@Override
	public synchronized void run() {
		LogTool.Log(Log.INFO, TAG, "run() Starting");
		try {
			try {
				// 获取SSLVPN服务器版本
				sslvpnVersion = 0;
				is = getConnInfo("/sslvpn/action/VPNVersion");
				// A null stream leaves the version at 0, so the legacy endpoints are used.
				if (is != null) {
					sslvpnVersion = parseVpnVersionByJson(is);
				}
				if (sslvpnVersion != 0) {
					urlTapInfo = "/sslvpn/action/TunnelInfo";
					urlSA = "/sslvpn/action/SAInfo";
					urlUserInfo = "/sslvpn/action/UserInfo";
				} else {
					urlTapInfo = "/sslvpn/SSLVPN_IP_AUTHENTICATE";
					urlSA = "/sslvpn/SSLVPN_IP_SA_REQUEST";
					urlUserInfo = "/sslvpn/SSLVPN_USER_INFO";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A failure here aborts before any tunnel setup; the outer finally still runs
				// disconnect.
				mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
				return;
			}

			// initTap establishes the interface, and startTun then blocks until it gives up
			// retrying.
			if (initTap()) {
				startTun();
			}
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		} finally {
			disconnect();
			LogTool.Log(Log.INFO, TAG, "run() Exiting");
		}

	}

	/**
	 * Releases everything the session acquired: resource lists, receiver, keepalive task,
	 * interface, UDP channel and TUN streams. Then it clears the cookie copy and stops cookie
	 * sync.
	 */
	private void disconnect() {
		LogTool.Log(Log.INFO, TAG, "disconnect()");
		try {
			vpnServiceManager.setRes_IPs(null);
			vpnServiceManager.setRes_ShortCuts(null);
			vpnServiceManager.setRes_Webs(null);

			unregisterDeviceStateReceiver();

			if (taskAlive != null) {
				taskAlive.cancel();
				taskAlive = null;
			}
			// Closing the interface first ends the device's routing through the tunnel.
			if (mInterface != null) {
				mInterface.close();
				mInterface = null;
			}
			if (tunnel != null) {
				tunnel.close();
				tunnel = null;
			}
			if (in != null) {
				in.close();
				in = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			// This class does not override onRevoke, so the VpnService default implementation runs
			// here.
			onRevoke();
			// 清除cookie
			cookies = null;

			if (cookieSyncManager != null) {
				cookieSyncManager.stopSync();// 停止Cookie同步
			}
		} catch (IOException e) {
			LogTool.printStackTrace(e);
		}
		isOnline = false;// 离线标志

		// CONNECT_CLOSED is posted only when the user did not request the exit and no error was
		// recorded earlier, so a failure already reported is not followed by a second notice.
		if (VPNServiceManager.isExitFlag == false
				&& vpnServiceManager.getErrorCode() == VPNServiceManager.VPN_SERVICE_NO_ERROR) {
			LogTool.Log(Log.INFO, TAG, "VpnService destroy");
			// 返回退出VPN消息给主页面
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_CLOSED);
		}
	}

	/**
	 * Sends four zero bytes followed by the session bytes, then polls the non-blocking channel 10
	 * times, 500 ms apart, resending after each miss. That is up to about 5 s and 11 sends.
	 * Success is a reply reading RECV after trimming. An IOException yields false, while an
	 * interrupt propagates to startTun.
	 */
	private boolean handshake(DatagramChannel tunnel)
			throws InterruptedException {
		LogTool.Log(Log.INFO, TAG, "handshake()");
		ByteBuffer packet = ByteBuffer.allocate(1024);
		ByteBuffer recvPacket = ByteBuffer.allocate(1024);
		try {
			// 4个字节的0，加上真正的session
			packet.put("\0\0\0\0".getBytes()).put(VPNServiceManager.session.getBytes()).flip();
			// flip already set the limit to the payload length; position 0 lets the same bytes be
			// written again on each retry.
			packet.position(0);
			tunnel.write(packet);
			// Non-blocking reads return 0 when nothing has arrived, which counts as a miss.
			for (int i = 0; i < 10; i++) {
				Thread.sleep(500);
				int num = tunnel.read(recvPacket);
				if (num > 0) {
					String recvStr = new String(recvPacket.array(), 0, num);
					if (recvStr.trim().equals("RECV")) {
						recvPacket.clear();
						return true;
					}
				}

				recvPacket.clear();
				packet.position(0);
				tunnel.write(packet);
			}
		} catch (IOException e) {
			LogTool.printStackTrace(e);
		}

		return false;
	}

	/**
	 * Outer VPN loop: each pass opens a fresh UDP channel, performs the handshake, installs IPsec
	 * and pumps packets until an exception. A pass ends with IllegalStateException (stop at once),
	 * a stop flag (stop), or a retry. After two retries, that is three failed passes,
	 * NETWORK_CONNECTION_ERROR is posted.
	 */
	private void startTun() {
		LogTool.Log(Log.INFO, TAG, "startTun()");
		int monitor = 0;
		// 声明自定义变量
		int length = 0;
		int size = 0;
		int failedTries = 0;

		// 数据缓冲区
		byte[] data = new byte[MyIPSec.MAX_PACKAGE];
		// 包装后的data
		ByteBuffer packet = ByteBuffer.wrap(data);
		// packet and recvPacket wrap the same array. The first 24 bytes are kept free so TUN
		// packets are read starting at offset 24, and the outbound send finishes before the
		// inbound read reuses the array.
		ByteBuffer recvPacket = ByteBuffer.wrap(data);
		ByteBuffer keep = ByteBuffer.allocate(7);

		// For example, a MAX_PACKAGE of 2048 would allow reads of up to 2024 bytes.
		size = data.length - 24;// 前24字节预留
		long last_send_time;

		tapTime = System.currentTimeMillis();
		// 0 from the manager means no port is configured.
		int udpPort = vpnServiceManager.getUdpPortDefault();
		if (0 == udpPort) {
			udpPort = PORT_1701;
		}
		VPN: while (true) {
			try {
				last_send_time = System.currentTimeMillis();

				// 打开端口，准备发包
				tunnel = DatagramChannel.open();
				// 非阻塞设定
				tunnel.configureBlocking(false);

				// 修改发送，接收缓冲区为2倍
				tunnel.socket().setSendBufferSize(
						tunnel.socket().getSendBufferSize() * 2);
				tunnel.socket().setReceiveBufferSize(
						tunnel.socket().getReceiveBufferSize() * 2);

				// protect keeps this socket's own traffic out of the VPN; failing it throws
				// IllegalStateException, which ends the loop without retrying.
				if (!protect(tunnel.socket()))
					throw new IllegalStateException(
							"Cannot protect the tunnel");// 保护Socket不被回路拒绝

				// Serveraddress
				InetSocketAddress server = new InetSocketAddress(new URL(
						VPNServiceManager.host).getHost(), udpPort);
				// Up to 20 handshake attempts, each up to about 5 s: attempts 0 to 2 use the
				// default port and every attempt from 3 on uses the spare port. After the loop, i
				// below 20 means one of them succeeded.
				int i;

				// 试探握手
				for (i = 0; i < 20; i++) {
					if (i == 3) {
						udpPort = vpnServiceManager.getUdpPortSpare();
						if (0 == udpPort) {
							udpPort = PORT_442;
						}
						server = new InetSocketAddress(new URL(
								VPNServiceManager.host).getHost(),
								udpPort);
					}

					tunnel.connect(server);

					if (handshake(tunnel)) {
						break;
					}

					tunnel.disconnect();

				}

				if (i < 20) {

					LogTool.Log(Log.INFO, TAG, "UDP_PORT = "
							+ udpPort);

					// 获取keys
					byte[] SA = getSA();
					if (null != SA) {
						// The SA text is decoded and trimmed, which also drops the leading newline
						// of the legacy format, before ipsecInit; a return of 0 means success.
						String sa = new String(SA, "utf-8").trim();
						int ret = myIPSec.ipsecInit(sa, sa.length());
						if (0 == ret) {
							in = new FileInputStream(
									mInterface.getFileDescriptor());
							out = new FileOutputStream(
									mInterface.getFileDescriptor());

							// 保活消息
							String keep_str = "net";
							keep.clear();
							// Seven bytes: 0, 15, 0, 0 followed by the characters n, e, t. The
							// buffer is rewound after every send so it can be reused.
							keep.put((byte) 0).put((byte) 15).put((byte) 0)
									.put((byte) 0)
									.put((byte) keep_str.charAt(0))
									.put((byte) keep_str.charAt(1))
									.put((byte) keep_str.charAt(2));
							// This login signal is one half of the pair that handleMessage waits
							// for.
							keep.position(0);
							// 发送VPN服务已启动消息，显示已连接
							mHandler.sendEmptyMessage(VPN_SERVICE_CONNECT_SUCCESS_LOGIN);

							// Each pass reads one TUN packet into data at offset 24, filters and
							// encodes it, then polls UDP once, decodes and writes to TUN. An idle
							// pass sends the keep packet at most every 5 s.
							while (true) {
								// 本地->服务器
								length = in.read(data, 24, size);

								monitor = 0;
								// The IP header starts at data[24], so data[33] is the protocol
								// byte (header offset 9) and data[40..43] the destination address
								// (offset 16). data[46..47] is the TCP/UDP destination port,
								// assuming a 20-byte IP header (20 + 2).
								if (length > 0) {
									// 筛选IP条件：在隧道路由内且满足协议/端口范围，或在快捷方式内才转发，否则丢弃
									String accessIp = (data[40] & 0xff)
											+ "."
											+ (data[41] & 0xff)
											+ "."
											+ (data[42] & 0xff)
											+ "."
											+ (data[43] & 0xff);
									// 端口号
									int accessIpPort = ((data[46] & 0xff) << 8)
											+ (data[47] & 0xff);
									// The port is big-endian: bytes 0x01, 0xBB give 443.
									byte accessIpProtocol = data[33];

									int IPres = (data[43] & 0xff)
											| ((data[42] & 0xff) << 8)
											| ((data[41] & 0xff) << 16)
											| ((data[40] & 0xff) << 24);
									// 把IP转换为长整形
									long IPres_long = (long) IPres & 0xffffffffL;
									boolean isInIPres = false;
									// An IP resource matches when the destination falls inside its
									// network, or the resource is 0/0, and the port or protocol
									// rules also allow it. Setting j to the size ends the scan at
									// the first match.
									for (int j = 0; j < vpnServiceManager
											.getRes_IPs().size(); j++) {
										long IPres_Net_long = vpnServiceManager
												.getRes_IPs().get(j).getNet();
										// 筛选隧道路由
										if (isInRange(
												IPres_long,
												IPres_Net_long,
												getMaskBit(vpnServiceManager
														.getRes_IPs().get(j)
														.getMask()))
												|| (vpnServiceManager
														.getRes_IPs().get(j)
														.getNet() == 0x00000000L && vpnServiceManager
														.getRes_IPs().get(j)
														.getMask() == 0x00000000L)) {
											// 如果是TCP：判断是否TCP隧道路由内,是ipresList中TCP路由行为范围
											// 如果是UDP：判断是否UDP隧道路由内，是ipresList中UDP路由行为范围
											// 如果是6/17以外的协议则判断是否是隧道路由内，是ipresList中路由行为范围
											if (isInPortRangeIPRes(
													accessIpProtocol & 0xff,
													vpnServiceManager
															.getRes_IPs().get(j),
													accessIpPort)) {
												j = vpnServiceManager
														.getRes_IPs().size();// 跳出当前循环
												isInIPres = true;
											}
										}

									}
									// 如果不属于隧道路由内：则判断快捷方式。是快捷方式之内则转发；不是快捷方式则丢掉该包
									if (!isInIPres) {
										// Shortcuts are checked only when no IP resource matched
										// and have no port rules. Their mask is all ones from the
										// JSON parser, so there a match is an exact host.
										for (int j = 0; j < vpnServiceManager
												.getRes_ShortCuts().size(); j++) {
											long shortcutNet_long = vpnServiceManager
													.getRes_ShortCuts().get(j)
													.getNet();
											if (isInRange(
													IPres_long,
													shortcutNet_long,
													getMaskBit(vpnServiceManager
															.getRes_ShortCuts()
															.get(j).getMask()))
													|| (vpnServiceManager
															.getRes_ShortCuts()
															.get(j).getNet() == 0x00000000L && vpnServiceManager
															.getRes_ShortCuts()
															.get(j).getMask() == 0x00000000L)) {
												isInIPres = true;
												j = vpnServiceManager
														.getRes_ShortCuts()
														.size();// 跳出当前循环
											}
										}
									}

									// 判断: 是资源内才发包，否则丢包
									if (isInIPres) {
										// 进行加密
										length = myIPSec.ipsecEncode(data,
												data, 24, length);
										// 如果加密数据成功
										if (length > 0) {
											// 数据转发
											Send_Bytes += length;
											// Packets outside every resource are dropped without
											// logging. ipsecEncode works in place. The write sends
											// data[0, length) because packet's position is 0, so
											// the encoded output begins at the array start and may
											// use the 24 reserved bytes.
											packet.limit(length);
											tunnel.write(packet);
											monitor += 1;// 有数据传输，不做停顿
										}
										packet.clear();
										// Only forwarded packets reach the access log, and each
										// destination IP is logged once per session.
										recordResAccessLog(accessIp,
												accessIpProtocol,
												accessIpPort);// 历史访问IP标识
									}
								}

								// 服务器->本地
								length = tunnel.read(recvPacket);
								// The non-blocking read returns 0 when no datagram is waiting.
								// Decoding writes its output from offset 24, which is where the
								// TUN write starts.
								if (length > 0) {
									length = myIPSec.ipsecDecode(data, 24,
											data, length);

									if (length > 0) {
										Recv_Bytes += length;
										tapTime = System.currentTimeMillis();
										out.write(data, 24, length);
										monitor += 1;// 有数据传输，不做停顿
									}
									recvPacket.clear();
								}

								// monitor stays 0 when neither direction moved data. For example,
								// with the last send at t = 0 and no traffic, the keep packet goes
								// out on the first idle pass after t = 5000 ms; the 1 ms sleep
								// keeps idle polling from spinning.
								if (monitor == 0) {
									// 空闲时发送保活数据
									long current = System
											.currentTimeMillis();
									if (current - last_send_time > 5000) {
										// echo,防止服务器端断开链接
										tunnel.write(keep);
										keep.position(0);
										last_send_time = current;
									}
									// 睡眠
									Thread.sleep(1);
								} else {
									// Any traffic restarts the idle clock, so the keep packet is
									// only sent while the link is silent.
									last_send_time = System.currentTimeMillis();
								}
							}
						} else {
							throw new IOException("init ipsec sa failed");
						}
					} else {
						throw new IOException("get sa failed");
					}
				} else {
					throw new IOException("handShake failed");
				}
			} catch (IllegalStateException ee) {
				// Only a protect failure arrives here, and it ends the VPN loop without a retry.
				LogTool.Log(Log.DEBUG, TAG,
						"startTun IllegalStateException " + ee.toString());
				LogTool.printStackTrace(ee);
				break VPN;
			} catch (Exception e) {
				// Exit, keepalive timeout and service stop all end the loop quietly, including an
				// interrupt caused by stopThread.
				if (VPNServiceManager.isExitFlag
						|| isTimeOutFlag
						|| isVpnServiceStop) {
					break VPN;
				}
				if (failedTries >= 2) {
					mHandler.sendEmptyMessage(VPNServiceManager.NETWORK_CONNECTION_ERROR);
					break VPN;
				}
				// For example, the first two failures give failedTries 1 and 2 with a RECONNECT
				// notice each; the third failure hits the check above.
				failedTries += 1;
				mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_RECONNECT);
				LogTool.Log(Log.ERROR, TAG,
						"startTun Exception " + e.toString());
				LogTool.printStackTrace(e);
			} finally {
				// Runs after every pass: the channel is closed and the buffers rewound so the next
				// pass starts clean.
				try {
					if (tunnel.isConnected()) {
						tunnel.disconnect();
					}
					tunnel.close();
					packet.clear();
					packet.position(0);
					recvPacket.clear();
					recvPacket.position(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (myIPSec != null) {
					// The IPsec state is released each pass, so the next pass calls ipsecInit
					// again.
					myIPSec.ipsecCleanup();
				}
			}

		}

	}

	// 从主页面取得url_str
	private InputStream getConnInfo(String str_url) {
		// Issues a GET for the host plus the path, with the session id sent as a cookie. On
		// success it returns a buffered body stream, which the caller must close; the connection
		// is left open while that stream is in use.
		HttpURLConnection conn = null;
		try {
			// 按系统信任的CA校验SSL证书
			FakeX509TrustManager.allowAllSSL();
			LogTool.Log(Log.INFO, TAG, VPNServiceManager.host
					+ str_url);

			URL url = new URL(VPNServiceManager.host + str_url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT_COUNT); // 超时间
			conn.setReadTimeout(CONN_TIMEOUT_COUNT);
			conn.setRequestProperty("Cookie", "Dptech_SSLID="
					+ VPNServiceManager.session);

			int resCode = conn.getResponseCode();
			String msg = conn.getResponseMessage();
			LogTool.Log(Log.INFO, TAG, resCode + " " + msg);
			// The server signals an expired session through the response reason phrase
			// login_again, which is treated like a non-200 status: null.
			if (resCode == 200 && (!msg.equals("login_again"))) {
				return new BufferedInputStream(conn.getInputStream());
			} else {
				conn.disconnect();
				return null;
			}
		} catch (MalformedURLException e) {
			LogTool.Log(Log.ERROR, TAG,
					"getConnInfo MalformedURLException " + e.toString());
		} catch (IOException e) {
			// 如果正常连接的网络环境下出现异常，通知页面更改连接为失败状态
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
			// An IOException has already posted CONNECT_IOERROR above, so callers that also post a
			// code on null can produce two messages.
			LogTool.Log(Log.ERROR, TAG, "getConnInfo IOException "
					+ e.toString());
		}
		if (conn != null) {
			conn.disconnect();
		}
		return null;
	}

	// 获得Tap路由信息
	private TapInfo getTapInfo() {
		// The result may be null here; initTap then posts GET_TAP_INFO_FAILED.
		InputStream tapInfo = getConnInfo(urlTapInfo);
		if (null == tapInfo) {
			return null;
		}

		TapInfo tap = null;
		if (sslvpnVersion == 0) {
			// 通过XML方式解析TAP信息
			PullParseXml spx = new PullParseXml();
			tap = spx.parseTapInfo(tapInfo);
		} else {
			// 通过Json方式解析TAP信息
			tap = ParseTapInfoByJson(tapInfo);
		}

		// User info is fetched as a side effect; its failure posts CONNECT_IOERROR but does not
		// change the returned tunnel info.
		getUserInfo();

		return tap;
	}

	// 从WEB服务器获取SA信息
	private byte[] getSA() {
		// Returns the SA text as bytes. For JSON servers it is built by parseSAInfo; for legacy
		// servers the body is copied with each line prefixed by a newline, so the text starts with
		// "\n".
		StringBuffer sb = new StringBuffer();
		InputStream saInfo = getConnInfo(urlSA);
		if (null == saInfo) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_GET_SA_FAILED);
			return null;
		}

		BufferedReader br = null;
		try {
			// A parse failure in parseSAInfo returns null without posting GET_SA_FAILED; startTun
			// then throws "get sa failed".
			if (sslvpnVersion != 0) {

				return parseSAInfo(saInfo);
			} else {
				br = new BufferedReader(new InputStreamReader(saInfo));
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append("\n");
					sb.append(line);
				}

				return sb.toString().getBytes();
			}
		} catch (IOException e) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
			LogTool.printStackTrace(e);
		} finally {
			try {
				if (null != saInfo) {
					saInfo.close();
				}
				if (null != br) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	// 获得用户信息
	private UserInfo getUserInfo() {
		// The parsed object is stored in the manager even when parsing returned null.
		InputStream userInfo = getConnInfo(urlUserInfo);
		if (null == userInfo) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_CONNECT_IOERROR);
			return null;
		}

		UserInfo ui = null;
		if (sslvpnVersion == 0) {
			// 获得用户信息
			PullParseXml spx = new PullParseXml();
			ui = spx.parseUserInfo(userInfo);
		} else {
			// 通过Json方式解析用户信息
			ui = ParseUserInfoByJson(userInfo);
		}
		// 设置用户信息配置对象
		vpnServiceManager.setUserInfo(ui);

		return ui;
	}

	/***************************************************************************
	 * json逻辑开始
	 ***************************************************************************/
	private float parseVpnVersionByJson(InputStream is) {
		// Any failure yields 0. A missing key gives optString's empty string, so parseFloat
		// throws; a non-JSON body fails in the JSONObject constructor. For example,
		// {"ServerVersion":"2.1"} gives 2.1f.
		String jsonStr = "";
		float ServerVersion = 0.0f;
		StringBuffer temp = new StringBuffer();
		String line = null;
		BufferedReader reader = null;
		try {

			reader = new BufferedReader(new InputStreamReader(is));
			while ((line = reader.readLine()) != null) {
				temp.append("\n");
				temp.append(line);
			}

			jsonStr = temp.toString();
			JSONObject json = new JSONObject(jsonStr);
			ServerVersion = Float.parseFloat(json.optString("ServerVersion"));
			return ServerVersion;
		} catch (Exception e) {
			e.printStackTrace();
			return 0.0f;
		} finally {
			try {
				if (null != is) {
					is.close();
				}
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}

	}

	/**
	 * 判断数据包目的地址与端口是否属于路由表端口行为中
	 * 
	 * @param accessIpProtocol
	 * @param iPres
	 * @param accessIpPort
	 * @return true ? false
	 */
	private boolean isInPortRangeIPRes(int accessIpProtocol, Res_IP iPres,
			int accessIpPort) {
		// TCP and UDP packets match on destination port ranges. Any other protocol matches on its
		// protocol number against the protocol ranges, with ports ignored. For example, ICMP (1)
		// passes only if some protocol range covers 1.
		boolean isInPortRange = false;

		// 未配置端口范围时所有端口满足条件
		if (iPres.getTcp_range_num() == 0 && iPres.getUdp_range_num() == 0
				&& iPres.getProtocol_range_num() == 0) {
			// With no ranges of any kind every packet passes, but once any list is non-empty, a
			// protocol whose own list is empty never matches. TCP with zero TCP ranges and one UDP
			// range gives false.
			return true;
		}

		// 依次处理协议端口(是否处于范围)
		if (accessIpProtocol == 6)// TCP
		{
			// Bounds are inclusive; the loop keeps running after a hit, which does not change the
			// result.
			for (int i = 0; i < iPres.getTcp_range_num(); i++) {
				int min = iPres.getTcp_port_range().get(i).getMin();
				int max = iPres.getTcp_port_range().get(i).getMax();

				if (accessIpPort >= min && accessIpPort <= max) {
					isInPortRange = true;
				}
			}
		} else if (accessIpProtocol == 17)// UDP
		{
			for (int j = 0; j < iPres.getUdp_range_num(); j++) {
				int min = iPres.getUdp_port_range().get(j).getMin();
				int max = iPres.getUdp_port_range().get(j).getMax();

				if (accessIpPort >= min && accessIpPort <= max) {
					isInPortRange = true;
				}
			}
		}

		else {
			for (int k = 0; k < iPres.getProtocol_range_num(); k++) {
				int min = iPres.getProtocol_port_range().get(k).getMin();
				int max = iPres.getProtocol_port_range().get(k).getMax();

				if (accessIpProtocol >= min && accessIpProtocol <= max) {
					isInPortRange = true;
				}
			}
		}

		return isInPortRange;
	}

	/**
	 * Maps UserName, GroupName, EnableChangePassword and PassWordLevel; missing keys become "" or
	 * 0 through the opt getters, and any exception returns null.
	 */
	private UserInfo ParseUserInfoByJson(InputStream is) {
		StringBuffer temp = new StringBuffer();
		String line = null;
		UserInfo ui = null;
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(is));
			while ((line = reader.readLine()) != null) {
				temp.append("\n");
				temp.append(line);
			}

			String jsonStr = temp.toString();
			// 创建用户信息Json响应对象
			VPNServiceManager.makeUserInfoMessage(VPNServiceManager.REPLY_GET_USER_INFO,
					VPNServiceManager.AUTHENTICATION_SUCCESS, jsonStr,
					vpnServiceManager.makeReason(getApplicationContext(),
							VPNServiceManager.AUTHENTICATION_SUCCESS));

			// The text starts with the newline added by the read loop, which JSONObject skips as
			// whitespace.
			JSONObject json = new JSONObject(jsonStr);

			ui = new UserInfo();
			ui.setUsername(json.optString("UserName"));
			ui.setGroup_name(json.optString("GroupName"));
			ui.setEn_chpwd(json.optInt("EnableChangePassword"));
			ui.setPassword_level(json.optInt("PassWordLevel"));

		} catch (Exception e) {
			LogTool.printStackTrace(e);
			return null;
		} finally {
			try {
				if (null != is) {
					is.close();
				}
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}

		return ui;
	}

	/**
	 * Turns the OUT and IN objects into one space-separated text. Each half has three fixed
	 * numeric fields followed by one direction's SPI, AuthKey and EncKey. The inbound half comes
	 * first, then "?=", then the outbound half, whose first two fixed fields are in swapped order.
	 * A missing OUT or IN makes getJSONObject throw, giving null.
	 */
	private byte[] parseSAInfo(InputStream saInfo) {
		byte[] data = null;
		StringBuffer temp = new StringBuffer();
		String line = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(saInfo));
			while ((line = reader.readLine()) != null) {
				temp.append("\n");
				temp.append(line);
			}

			String jsonStr = temp.toString();
			JSONObject json = new JSONObject(jsonStr);

			// 响应中含有"OUT"和"IN"两个SA，各自带有SPI、AuthKey、EncKey
			JSONObject OUT_SA = json.getJSONObject("OUT");
			String SA0_SPI = OUT_SA.optString("SPI");
			String SA0_AuthKey = OUT_SA.optString("AuthKey");
			String SA0_EncKey = OUT_SA.optString("EncKey");

			JSONObject IN_SA = json.getJSONObject("IN");
			StringBuffer sb = new StringBuffer();
			sb.append("52128 ")
					.append("1701 ").append("33554690 ")
					.append(IN_SA.optString("SPI") + " ")
					.append(IN_SA.optString("AuthKey") + " ")
					.append(IN_SA.optString("EncKey") + "?=")
					.append("1701 ").append("52128 ").append("33554690 ")
					.append(SA0_SPI + " ").append(SA0_AuthKey + " ")
					.append(SA0_EncKey + "");
			data = sb.toString().getBytes();
		} catch (Exception e) {
			LogTool.printStackTrace(e);
			return null;
		} finally {
			try {
				if (null != saInfo) {
					saInfo.close();
				}
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
		return data;
	}

	/**
	 * Addresses go through IP2Intl, so an invalid or missing value becomes 0. A missing DNS object
	 * makes optJSONObject return null, and the resulting exception makes the whole parse return
	 * null.
	 */
	private TapInfo ParseTapInfoByJson(InputStream tapInfo) {

		StringBuffer temp = new StringBuffer();
		String line = null;
		TapInfo ti = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(tapInfo));
			while ((line = reader.readLine()) != null) {
				temp.append("\n");
				temp.append(line);
			}

			String jsonStr = temp.toString();
			JSONObject json = new JSONObject(jsonStr);

			ti = new TapInfo();
			ti.setNet(IP2Intl(json.optString("VirIP")));
			ti.setMask(IP2Intl(json.optString("VirMask")));
			ti.setGW(IP2Intl(json.optString("GateWay")));

			// Empty Main or Spare strings leave that DNS unset, and setTapInfo skips 0.
			JSONObject dns = json.optJSONObject("DNS");
			String main = dns.optString("Main");
			String spare = dns.optString("Spare");
			if (main.length() > 0) {
				ti.setMainDNS(IP2Intl(main));
			}
			if (spare.length() > 0) {
				ti.setSpareDNS(IP2Intl(spare));
			}

		} catch (Exception e) {
			LogTool.printStackTrace(e);
			return null;
		} finally {
			try {
				if (null != tapInfo) {
					tapInfo.close();
				}
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
		return ti;
	}

	/**
	 * Fills res_IPs, res_Webs and res_ShortCuts from ResourceGroups and publishes them to the
	 * manager only after every group parsed. The lists are created first, so after a failure the
	 * fields are non-null but possibly partial, and the manager is not updated.
	 */
	private void ParseUserResourceByJson(InputStream ResourceInfo) {
		StringBuffer temp = new StringBuffer();
		String line = null;
		res_IPs = new ArrayList<Res_IP>();
		res_Webs = new ArrayList<Res_Web>();
		res_ShortCuts = new ArrayList<Res_ShortCut>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(ResourceInfo));
			while ((line = reader.readLine()) != null) {
				temp.append("\n");
				temp.append(line);
			}

			String jsonStr = temp.toString();
			// 创建资源信息Json响应对象
			String userResourceJson = VPNServiceManager.makeUserResourceMessage(
					VPNServiceManager.REPLY_REQUEST_RESOURCE,
					VPNServiceManager.AUTHENTICATION_SUCCESS, jsonStr,
					vpnServiceManager.makeReason(getApplicationContext(),
							VPNServiceManager.AUTHENTICATION_SUCCESS));
			vpnServiceManager.setResourceInfo(userResourceJson);

			JSONObject json = new JSONObject(jsonStr);
			JSONArray array = json.optJSONArray("ResourceGroups");
			// Without ResourceGroups the method returns before the lists reach the manager.
			if (array == null) {
				return;
			}
			for (int i = 0; i < array.length(); i++) {
				JSONObject resourceJson = array.optJSONObject(i);

				// The IP array is optional, but Web and ShortCut use getJSONArray and throw when
				// absent, which aborts the parse. A missing or empty Hide value also throws in
				// Long.parseLong.
				JSONArray ip = resourceJson.optJSONArray("IP");
				if (ip != null && ip.length() > 0) {
					for (int j = 0; j < ip.length(); j++) {
						JSONObject ip_json = ip.getJSONObject(j);
						Res_IP res_ip = new Res_IP();
						res_ip.setName(ip_json.getString("Name"));
						res_ip.setNet(IP2Intl(ip_json.optString("Net")));
						res_ip.setMask(IP2Intl(ip_json.optString("Mask")));
						res_ip.setHide(Long.parseLong(ip_json.optString("Hide")));
						res_ip.setTcp_port_range(ip_json.getJSONObject("TCP"));
						res_ip.setUdp_port_range(ip_json.getJSONObject("UDP"));
						res_ip.setProtocol_port_range(ip_json.getJSONObject("Protocol"));

						res_IPs.add(res_ip);
					}
				}

				JSONArray web = resourceJson.getJSONArray("Web");
				if (web.length() > 0) {
					for (int j = 0; j < web.length(); j++) {
						JSONObject web_json = web.getJSONObject(j);
						Res_Web res_w = new Res_Web();
						res_w.setName(web_json.optString("Name"));
						res_w.setDescript(web_json.optString("Describe"));
						res_w.setUrl(VPNServiceManager.host);
						res_w.setHref(web_json.optString("Href"));
						res_w.setProtocol(web_json.optString("Protocol"));
						res_Webs.add(res_w);
					}
				}

				JSONArray shortcut = resourceJson.getJSONArray("ShortCut");
				if (shortcut.length() > 0) {
					for (int j = 0; j < shortcut.length(); j++) {
						JSONObject s_json = shortcut.getJSONObject(j);
						Res_ShortCut s_net = new Res_ShortCut();
						s_net.setName(s_json.optString("Name"));
						s_net.setDescript(s_json.optString("Describe"));
						s_net.setShortcut(s_json.optString("Href"));
						s_net.setNet(IP2Intl(s_json.optString("Host")));
						// 4294967295 is 0xFFFFFFFF, so each shortcut gets a 32-bit mask, that is a
						// single-host route.
						s_net.setMask(Long.parseLong("4294967295"));
						s_net.setHide(Long.parseLong(s_json.optString("Hide")));
						res_ShortCuts.add(s_net);
					}
				}
			}
			vpnServiceManager.setRes_IPs(res_IPs);
			vpnServiceManager.setRes_Webs(res_Webs);
			vpnServiceManager.setRes_ShortCuts(res_ShortCuts);
		} catch (Exception e) {
			LogTool.printStackTrace(e);
		} finally {
			try {
				if (null != ResourceInfo) {
					ResourceInfo.close();
				}
				if (null != reader) {
					reader.close();
				}
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
	}

	/***************************************************************************
	 * json逻辑结束
	 ***************************************************************************/

	// 通过接口请求IP资源方式
	private List<Res_IP> getRes_IPs() {
		// Legacy XML path; a null stream posts GET_IP_RES_FAILED and returns null, which makes
		// initTap fail.
		PullParseXml spx = new PullParseXml();

		InputStream IpResource = getConnInfo("/sslvpn/SSLVPN_IP_RESOURCE_REQUEST");
		if (null == IpResource) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED);
			return null;
		}

		List<Res_IP> Res_IPs = spx.parseRes_IP(IpResource);

		vpnServiceManager.setRes_IPs(Res_IPs);
		return Res_IPs;
	}

	// 通过接口请求快捷资源IP信息
	private List<Res_ShortCut> getRes_ShortCuts() {
		// Uses the same failure code as the IP resource request.
		PullParseXml spx = new PullParseXml();

		InputStream ShortcutResource = getConnInfo("/sslvpn/SSLVPN_SHORTCUT_RESOURCE_REQUEST");
		if (null == ShortcutResource) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED);
			return null;
		}
		List<Res_ShortCut> Res_ShortCuts = spx.parseRes_ShortCut(ShortcutResource);
		vpnServiceManager.setRes_ShortCuts(Res_ShortCuts);

		return Res_ShortCuts;
	}

	// 通过接口请求WEB资源信息
	private List<Res_Web> getRes_Webs() {
		// Web resources are only stored; initTap's null check covers just the IP and shortcut
		// lists.
		PullParseXml spx = new PullParseXml();

		InputStream WebResource = getConnInfo("/sslvpn/SSLVPN_WEB_RESOURCE_REQUEST");
		if (null == WebResource) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED);
			return null;
		}
		List<Res_Web> Res_Webs = spx.parseRes_Web(WebResource);
		vpnServiceManager.setRes_Webs(Res_Webs);

		return Res_Webs;
	}

	// 设置TAP信息
	private boolean setTapInfo(TapInfo tap) {

		builder.setMtu(1300);
		builder.addAddress(Intl2IP(tap.getNet()), getMaskBit(tap.getMask()));

		long DNS0 = tap.getMainDNS();
		long DNS1 = tap.getSpareDNS();
		if (0 != DNS0) {
			builder.addDnsServer(Intl2IP(DNS0));
			// The DNS address string itself is also added as a search domain.
			builder.addSearchDomain(Intl2IP(DNS0));// 搜索域用于域名解析（需加上）
		}
		if (0 != DNS1) {
			builder.addDnsServer(Intl2IP(DNS1));
			builder.addSearchDomain(Intl2IP(DNS1));// 搜索域用于域名解析（需加上）
		}

		return true;
	}

	/**
	 * Replaces any previous interface with one built from the configured Builder, using the host
	 * name as the session label. establish returns null when the app is not prepared for VPN, and
	 * the following getFileDescriptor call then throws, which posts RESTART_SYSTEM.
	 */
	private boolean getInterface() {
		// 通知开启VPN服务
		LogTool.Log(Log.INFO, TAG,
				"Using the previous interface");
		try {
			if (null != mInterface) {
				mInterface.close();
			}
			mInterface = builder.setSession(
					(new URL(VPNServiceManager.host)).getHost())
					.establish();
			mInterface.getFileDescriptor();
			return true;
		} catch (Exception e) {
			LogTool.printStackTrace(e);
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_RESTART_SYSTEM);
			return false;
		}

	}

	// SSLVPN连接：设置VPN通道策略
	private boolean setTapRoute(List<Res_IP> ipRes, List<Res_ShortCut> shortcutRes) {
		// Each IP resource is routed relative to the client's own address from
		// VPNServiceManager.IP, so addRoute can keep that address out of the tunnel.
		for (Res_IP ipRes_item : ipRes) {
			addRoute(IP2Intl(VPNServiceManager.IP), ipRes_item);
		}

		// /添加快捷方式
		for (Res_ShortCut shortcutRes_item : shortcutRes) {
			// A shortcut net of 0 means IP2Intl rejected the host, so no route is added; routes
			// the Builder refuses are logged and skipped.
			if (shortcutRes_item.getNet() != 0 && shortcutRes_item.getNet() != -1) {
				try {
					builder.addRoute(Intl2IP(shortcutRes_item.getNet()),
							getMaskBit(shortcutRes_item.getMask()));
				} catch (IllegalArgumentException e) {
					LogTool.Log(Log.INFO, TAG,
							Intl2IP(shortcutRes_item.getNet()) + "/"
									+ getMaskBit(shortcutRes_item.getMask())
									+ " add failure!");
				}
			}
		}
		return true;
	}

	/**
	 * Order matters: tunnel info, then resource lists, then address, DNS and routes on the
	 * Builder, and only then establish. Any failure posts its own code and returns false, so
	 * startTun never runs.
	 */
	private boolean initTap() {
		LogTool.Log(Log.INFO, TAG, "initTap()");
		TapInfo tapInfo = getTapInfo();
		if (null == tapInfo) {
			mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_GET_TAP_INFO_FAILED);
			return false;
		}

		if (sslvpnVersion == 0) {
			// 旧版本方式获取
			res_IPs = getRes_IPs();
			res_ShortCuts = getRes_ShortCuts();
			res_Webs = getRes_Webs();
		} else {
			// 新版本方式获取资源信息
			InputStream ResourceInfo = getConnInfo("/sslvpn/action/UserResource");
			if (ResourceInfo != null) {
				ParseUserResourceByJson(ResourceInfo);
			} else {
				mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_GET_IP_RES_FAILED);
				return false;
			}
		}
		// 旧版本方式获取失败时已通知VPN_SERVICE_GET_IP_RES_FAILED
		if (null == res_IPs || null == res_ShortCuts) {
			// The JSON path always leaves non-null lists; null here comes only from a failed
			// legacy fetch, which already posted GET_IP_RES_FAILED.
			return false;
		}

		setTapInfo(tapInfo);
		// Routes are added only when some IP or shortcut resource exists.
		if (!res_IPs.isEmpty() || !res_ShortCuts.isEmpty()) {
			setTapRoute(res_IPs, res_ShortCuts);
		}

		return getInterface();

	}

	// ********* 保活
	private void keepaliveTask() {
		// The daemon timer is created once and reused across sessions.
		if (null == timerAlive) {
			timerAlive = new Timer(true);
		}

		sendKeepalive_statusMsg = "";
		flagAlive = 0;
		urlKeepAlive = null;

		// The first run is after 30 s, then every 30 s. When sendKeepalive returns false the task
		// cancels itself and posts a code: status 18 gives TIME_OUT_ERROR, 19 gives
		// ONLINT_TIME_OVER, and anything else gives LOGIN_AGAIN, including 0, a null cookie or
		// repeated IO failures.
		if (null == taskAlive) {
			taskAlive = new TimerTask() {
				@Override
				public void run() {
					if (!sendKeepalive()) {
						if (null != taskAlive) {
							taskAlive.cancel();
							taskAlive = null;
						}

						if (sendKeepalive_statusMsg.equals("18")) {
							mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_TIME_OUT_ERROR);
						} else if (sendKeepalive_statusMsg.equals("19")) {
							mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_ONLINT_TIME_OVER);
						} else {
							// 其他情况通知页面连接已断开
							mHandler.sendEmptyMessage(VPNServiceManager.VPN_SERVICE_LOGIN_AGAIN);
						}
					}
				}
			};
			timerAlive.schedule(taskAlive, TIMER_DELAY, TIMER_PERIOD);
		}
	}

	// 发送Keepalive
	private boolean sendKeepalive() {
		// Posts the counters as "Recv_Bytes=N;Send_Bytes=M;tapTime=S", for example
		// "Recv_Bytes=2048;Send_Bytes=1024;tapTime=65" when the last inbound packet was 65 s ago.
		// Writing to the output stream makes HttpURLConnection send a POST.
		HttpURLConnection url_connection = null;

		StringBuffer sb = null;
		try {
			// Cookies are cleared by disconnect, so a keepalive after teardown returns false and
			// its empty status leads to LOGIN_AGAIN.
			if (null == SSLVPNService.cookies) {
				return false;
			}

			// 按系统信任的CA校验SSL证书
			FakeX509TrustManager.allowAllSSL();

			if (null == urlKeepAlive) {
				urlKeepAlive = new URL(VPNServiceManager.host
						+ "/virtualRequest/SSLVPN_KEEP_ALIVE");
			}

			url_connection = (HttpURLConnection) urlKeepAlive.openConnection();
			url_connection.setConnectTimeout(5000);// 5秒
			url_connection.setReadTimeout(5000); // 5秒
			url_connection.setRequestProperty("Cookie", cookies);

			// 保活信息
			sb = new StringBuffer();
			sb.append("Recv_Bytes=" + Recv_Bytes + ";");
			sb.append("Send_Bytes=" + Send_Bytes + ";");
			sb.append("tapTime=" + (System.currentTimeMillis() - tapTime) / 1000);
			byte[] requestStringBytes = sb.toString().getBytes();
			url_connection.setRequestProperty("Content-Length", ""
					+ requestStringBytes.length);
			url_connection.setDoOutput(true);
			url_connection.getOutputStream().write(requestStringBytes);

			// As in getConnInfo, the server's verdict is read from the response reason phrase, not
			// the status code.
			sendKeepalive_statusMsg = url_connection.getResponseMessage();

			url_connection.disconnect();

			// 取得服务器返回状态(并处理业务)
			if (sendKeepalive_statusMsg.equals("0")
					|| sendKeepalive_statusMsg.equals("18")
					|| sendKeepalive_statusMsg.equals("19")) {
				// Statuses 0, 18 and 19 end the session and mark it a timeout so startTun does not
				// reconnect; any other answer resets the IO failure count.
				isTimeOutFlag = true;
				return false;
			} else {
				flagAlive = 0;
				return true;
			}
		} catch (MalformedURLException e) {
			LogTool.printStackTrace(e);
		} catch (IOException e) {
			LogTool.Log(Log.INFO, TAG, "connect_ioerror "
					+ flagAlive);
			TIMER_PERIOD = 5 * 1000;
			flagAlive++;

			// On the third consecutive IO failure the request switches to the IP keep-alive
			// endpoint.
			if (flagAlive == 3) {
				try {
					// VPN以IP方式的心跳接口SSLVPN_IP_KEEP_ALIVE
					urlKeepAlive = new URL(VPNServiceManager.host
							+ "/sslvpn/SSLVPN_IP_KEEP_ALIVE");
					TIMER_PERIOD = 30 * 1000;
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
			}
			// 超过10次失败则判定断开
			if (flagAlive > 10) {
				// Counted failures stop the session only from the eleventh in a row; earlier ones
				// return true so the timer keeps trying.
				return false;
			}
		}

		return true;

	}

	// **** 保活

	// IP串转换为整型，无效地址返回0
	private long IP2Intl(String IP) {
		if (!isIPv4(IP)) {
			return 0;
		}
		long ret = 0;
		long[] ip = new long[4];
		int pos1 = IP.indexOf(".");
		int pos2 = IP.indexOf(".", pos1 + 1);
		int pos3 = IP.indexOf(".", pos2 + 1);

		ip[0] = Long.parseLong(IP.substring(0, pos1));
		ip[1] = Long.parseLong(IP.substring(pos1 + 1, pos2));
		ip[2] = Long.parseLong(IP.substring(pos2 + 1, pos3));
		ip[3] = Long.parseLong(IP.substring(pos3 + 1));

		ret = (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];

		return ret;
	}

	/**
	 * 网络字节顺序IP地址转化成字符串
	 * 
	 * @param ments
	 *            32位的二进制数
	 * @return 点分十进制的串
	 */
	private String Intl2IP(long ments) {
		String result = "";

		int ipByte = (int) ((ments >>> 24) & 0xffL);
		result += String.valueOf(ipByte) + ".";

		ipByte = (int) (((ments & 0xffffffL) >>> 16));
		result += String.valueOf(ipByte) + ".";

		ipByte = (int) (((ments & 0xffffL) >>> 8));
		result += String.valueOf(ipByte) + ".";

		ipByte = (int) (ments & 0xffL);
		result += String.valueOf(ipByte);

		return result;

	}

	// 判断是否为IPv4地址
	private boolean isIPv4(String IP) // 判断是否是一个IP
	{
		// Only digits and three dots are checked; octet count is fixed but octet ranges are not.
		return Pattern.matches("[0-9]*[.][0-9]*[.][0-9]*[.][0-9]*", IP);
	}

	/**
	 * When the client address lies inside the resource, or the resource is 0/0, the code adds for
	 * each prefix length 1 to 32 the network formed by flipping that bit of the client address. It
	 * keeps only those inside the resource, so the whole resource except the client's own address
	 * is routed. Otherwise the resource is added as one route.
	 */
	private void addRoute(long ipRes_IP, Res_IP ipRes_item) {
		if ((ipRes_item.getNet() == 0 && ipRes_item.getMask() == 0)
				|| isInRange(ipRes_IP, ipRes_item.getNet(),
						getMaskBit(ipRes_item.getMask())))// 查看IP(node)是不是在路由表里，在的话按照路由表来拓展详细路由行为
		{
			for (int i = 0; i < 32; ++i) {
				int bit = 31 - i;
				// The XOR flips the bit at position i from the top, and the shifts clear every bit
				// below it.
				long network = ((ipRes_IP ^ (0x80000000L >>> i)) >>> bit) << bit;// 翻转第i位后取前i+1位作为网段

				try {
					// IP为0的网段也可以添加（重要代码）
					if (ipRes_item.getNet() == 0 && ipRes_item.getMask() == 0) {
						// For 0/0 all 32 sibling networks are added, which together cover every
						// IPv4 address except the client's.
						builder.addRoute(Intl2IP(network), i + 1);
					} else if (isInRange(
							network,
							ipRes_item.getNet(),
							getMaskBit(ipRes_item.getMask()))) // 重复校正
					{
						builder.addRoute(Intl2IP(network), i + 1);
					}
				} catch (IllegalArgumentException e) {
					LogTool.Log(Log.INFO, TAG, Intl2IP(network)
							+ "/" + (i + 1) + " add failure!");
				}
			}
		} else {
			try {
				builder.addRoute(Intl2IP(ipRes_item.getNet()),
						getMaskBit(ipRes_item.getMask()));
			} catch (IllegalArgumentException e) {
				LogTool.Log(Log.INFO, TAG, Intl2IP(ipRes_item.getNet())
						+ "/" + getMaskBit(ipRes_item.getMask()) + " add failure!");
			}
		}
	}

	/**** 注册网络监听广播接收器 *****/
	private synchronized void registerDeviceStateReceiver(Handler handle) {
		// Connectivity changes are delivered to the receiver along with the service handler, so it
		// can post messages to handleMessage.
		IntentFilter filter = new IntentFilter();

		// 监听网络连接的变化
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		mDeviceStateReceiver = new DeviceStateReceiver(handle);
		this.registerReceiver(mDeviceStateReceiver, filter);
	}

	/**** 取消网络监听广播接收器 *****/
	private synchronized void unregisterDeviceStateReceiver() {
		// The field is nulled only after a successful unregister; a receiver the system no longer
		// knows is just logged.
		if (mDeviceStateReceiver != null) {
			try {
				this.unregisterReceiver(mDeviceStateReceiver);
				mDeviceStateReceiver = null;
			} catch (IllegalArgumentException e) {
				LogTool.printStackTrace(e);
			}

		}
	}

	private void recordResAccessLog(final String IP, final byte Protocol,
			final int Port) {
		// 每个目的IP只上报一次访问日志
		if (ipSet.add(IP)) {
			// Each report runs on its own thread with 1 s timeouts; IO failures are dropped
			// silently, so logging never stalls the packet loop.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 验证用户是否在线
						if (null == SSLVPNService.cookies) {
							return;
						}
						// 按系统信任的CA校验SSL证书
						FakeX509TrustManager.allowAllSSL();

						URL url = new URL(VPNServiceManager.host
								+ "/sslvpn/SSLVPN_IP_RES_ACCESS_LOG");
						HttpURLConnection urlConn = (HttpURLConnection) url
								.openConnection();
						urlConn.setConnectTimeout(1000);// 超时为1秒
						urlConn.setReadTimeout(1000);
						urlConn.setRequestProperty("Cookie",
								SSLVPNService.cookies);
						/***** 访问IP信息 *****/
						StringBuffer sb = new StringBuffer();
						sb.append(IP + ":" + Port + ":" + Protocol);
						byte[] postStringBytes = sb.toString().getBytes();

						urlConn.setRequestProperty("Content-Length", ""
								+ postStringBytes.length);
						urlConn.setDoOutput(true);
						urlConn.getOutputStream().write(postStringBytes);

						// 取得服务器返回状态
						String ret = urlConn.getResponseMessage();
						if (null != ret) {
							LogTool.Log(Log.INFO, TAG, ret);
						}
						urlConn.disconnect();

					} catch (IOException e) {
					}
				}
			}).start();
		}
	}

	// 判断startIP与endIP在subnetMask_S位掩码下是否在同一个网络
	public static boolean isInRange(long startIP, long endIP, long subnetMask_S) {

		long subnetMasks = 0xffffffff << (32 - subnetMask_S);

		if ((startIP & subnetMasks) == (endIP & subnetMasks)) {
			return true;
		} else {
			return false;
		}
	}

	private int getMaskBit(long mask) {
		int bitsum = 0;
		for (int i = 0; i < 32; i++) {
			// 统计低32位中为1的位数
			long j = mask & 1;
			if (j == 1) {
				bitsum++;
			}
			// 二进制按位右移
			mask >>= 1;
		}

		return bitsum;
	}
}
