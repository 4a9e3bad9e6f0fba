package com.example.sslvpn_android_sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * 核心类，调用SDK中的API通过此来实现
 * 
 */
public class VPNServiceManager {
	
	/**
	 * 循环认证
	 */
	public static final int AUTHENTICATION_FINISH=0;
	/**
	 * 认证成功
	 */
	public static final int AUTHENTICATION_SUCCESS=10000;
	/**
	 * 认证失败
	 */
	public static final int AUTHENTICATION_FAILED=-1;
	/**
	 * 下一步进行短信认证
	 */
	public static final int NEXT_AUTHENTICATION_SMS=1;
	/**
	 * 下一步进行证书认证
	 */
	public static final int NEXT_AUTHENTICATION_CERTIFICATION=2;
	/**
	 * 需要进行修改密码
	 */
	public static final int NEXT_AUTHENTICATION_CHANGE_PWD=-2;
	
	/**
	 * 没有绑定手机号码
	 */
	public static final int NO_MOBILE_PHONENUMBER_CONFIGURED=-3;

	/**
	 * 回复类型：账号密码认证
	 */
	public static final int REPLY_ACCOUNT_PASSWORD_AUTHENTICATION = 1;
	/**
	 * 回复类型：证书认证
	 */
	public static final int REPLY_CERTIFICATE_AUTHENTICATION = 2;
	/**
	 * 回复类型：请求手机号
	 */
	public static final int REPLY_REQUEST_TELPHONE_NUMBER = 3;
	/**
	 * 回复类型：请求验证码
	 */
	public static final int REPLY_REQUEST_SMS_CODE = 4;
	/**
	 * 回复类型：发送验证码
	 */
	public static final int REPLY_SEND_SMS_CODE = 5;
	/**
	 * 回复类型：获取用户信息
	 */
	public static final int REPLY_GET_USER_INFO = 6;
	/**
	 * 回复类型：请求资源
	 */
	public static final int REPLY_REQUEST_RESOURCE = 7;
	/**
	 * 回复类型：启动VPN服务
	 */
	public static final int REPLY_START_VPN_SERVICE = 8;
	/**
	 * 回复类型：注销
	 */
	public static final int REPLY_LOGOUT = 9;
	/**
	 * 回复类型：发送手机号
	 */
	public static final int REPLY_SEND_SMS_TELEPHONE = 10;

	/**
	 * 无错误
	 */
	public static final int VPN_SERVICE_NO_ERROR=-1;
	/**
	 * 需要重新登录
	 */
	public static final int VPN_SERVICE_LOGIN_AGAIN=0;
	/**
	 * 用户密码错误
	 */
	public static final int VPN_SERVICE_USER_PASSWD_ERROR=2;
	/**
	 * 用户无效
	 */
	public static final int VPN_SERVICE_USER_INVALID=17;
	/**
	 * ip已锁定
	 */
	public static final int VPN_SERVICE_IP_LOCKED=13;
	/**
	 * ip已锁定2
	 */
	public static final int VPN_SERVICE_IP_LOCKED_CODE=14;
	/**
	 * 认证方式未启用
	 */
	public static final int VPN_SERVICE_AUTH_TYPE_FAIL=15;
	/**
	 * 不允许使用小助手登录
	 */
	public static final int VPN_SERVICE_HELPER_DENIED=16;
	/**
	 * 验证码出错
	 */
	public static final int VPN_SERVICE_VALID_CODE_ERROR=7;
	/**
	 * 用户被锁定
	 */
	public static final int VPN_SERVICE_USER_LOCKED=8;
	/**
	 * 公用帐号达到上限，并且不可踢人
	 */
	public static final int VPN_SERVICE_PUBLIC_ERROR=9;
	/**
	 * 用户状态为禁用
	 */
	public static final int VPN_SERVICE_USER_DISABLE=10;
	/**
	 * 用户过期
	 */
	public static final int VPN_SERVICE_TIME_LIMIT=11;
	/**
	 * 时段错误
	 */
	public static final int VPN_SERVICE_PERIOD_ERROR=12;
	/**
	 * 用户认证超时
	 */
	public static final int VPN_SERVICE_TIME_OUT_ERROR=18;
	/**
	 * 在线时间超时
	 */
	public static final int VPN_SERVICE_ONLINT_TIME_OVER=19;
	/**
	 * 用户已经登录，可以踢人
	 */
	public static final int VPN_SERVICE_KICK_USER=22;
	/**
	 * 硬件信息不匹配
	 */
	public static final int VPN_SERVICE_NOT_MATHCH=6;
	/**
	 * 用户数量达到最大上限（总共）
	 */
	public static final int VPN_SERVICE_MAX_ONLINE=5;
	/**
	 * 数据错误
	 */
	public static final int VPN_SERVICE_DATA_ERROR=1;
	/**
	 * 文件请求错误 
	 */
	public static final int VPN_SERVICE_FILE_REQ_ERROR=4;
	/**
	 * 本地认证错误
	 */
	public static final int VPN_SERVICE_LOCAL_AUTH_FAIL=3;
	/**
	 * vpn服务连接成功
	 */
	public static final int VPN_SERVICE_CONNECT_SUCCESS=2001;
	/**
	 * vpn服务连接断开
	 */
	public static final int VPN_SERVICE_CONNECT_EXIT=2002;
	/**
	 * vpn服务连接关闭
	 */
	public static final int VPN_SERVICE_CONNECT_CLOSED=2003;
	/**
	 * vpn服务连接异常
	 */
	public static final int VPN_SERVICE_CONNECT_IOERROR=2004;

	/**
	 * 账号认证失败
	 */
	public static final int VPN_SERVICE_AUTH_FAIL=25;
	/**
	 * 连接服务器失败，网络不可达
	 */
	public static final int VPN_SERVICE_CON_FAIL=24;
	
	/**
	 * 无资源
	 */
	public static final int VPN_SERVICE_NO_RESOURCE=23;
	/**
	 * 重新连接vpn服务
	 */
	public static final int VPN_SERVICE_RECONNECT=2005;
	/**
	 * 检测到弱口令，请修改
	 */
	public static final int VPN_WEAK_PASSWORD_FAIL=26;
	
	/**
	 * 认证失败
	 */
	public static final int AUTH_FAILED=40;
	/**
	 * 请求参数不正确
	 */
	public static final int PARAMETER_INVALID=50;
	/**
	 * VPN服务已经在线
	 */
	public static final int VPNSERVICE_IS_ONLINE=51;
	/**
	 * 没有配置手机号
	 */
	public static final int AUTH_SMS_TELNUM_NULL=80;
	/**
	 * 验证码请求失败
	 */
	public static final int AUTH_SMS_CODE_REQUEST_FAIL = 81;
	/**
	 * 验证码错误
	 */
	public static final int AUTH_SMS_CODE_INPUT_ERROR = 82;
	/**
	 * 网络连接异常
	 */
	public static final int NETWORK_CONNECTION_ERROR = 91;
	
	/**
	 * 获取虚拟网卡信息出错，请重新登录
	 */
	public static final int VPN_SERVICE_GET_TAP_INFO_FAILED = 2012;
	
	/**
	 * 获取资源失败， 请重新登录
	 */
	public static final int VPN_SERVICE_GET_IP_RES_FAILED = 2013;
	/**
	 * 获取SA失败， 请重新登录
	 */
	public static final int VPN_SERVICE_GET_SA_FAILED = 2014;
	/**
	 * VPN握手失败， 请重新登录
	 */
	public static final int VPN_SERVICE_HANDSHAKE_FAILED = 2015;
	/**
	 * 首次登录
	 */
	public static final int VPN_SERVICE_FIRSTLOGIN = 2016;
	
	/**
	 * 虚拟网络适配器初始化失败,请重启系统
	 */
	public static final int VPN_SERVICE_RESTART_SYSTEM = 2017;
	
	/**
	 * 密码修改成功
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_SUCCESS = 2020;
	/**
	 * 密码修改失败
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_FAIL = 2021;
	/**
	 * 旧密码和新密码不能为空
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_NOT_NULL = 2022;
	/**
	 * 更改密码不能与原密码相同
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_UNMODIFIED = 2023;
	/**
	 * 密码不能包含&,<,>," ",?,'," ,\,/
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_ILLEGAL_CHARACTERS = 2024;
	/**
	 * 新密码超过长度限制1~16
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_TOO_LONG = 2025;
	/**
	 * 新密码长度过短
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_TOO_SHORT = 2026;
	/**
	 * 新密码包含用户名
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_CONTAIN_USERNAME = 2027;
	/**
	 * 新密码不够复杂
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_NOT_STRENGTH = 2028;
	/**
	 * 不允许用户修改密码
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_DISABLE_CHPWD = 2029;
	/**
	 * 密码修改类型：普通
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_TYPE_GENERAL = 2031;
	/**
	 * 密码修改类型：第一次强制
	 */
	public static final int VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST = 2032;

	
	/**
	 * Log tag passed to LogTool by every method here.
	 */
	private static final String TAG = "VPNServiceManager";
	/**
	 * Holds the numeric address that the auth worker threads resolve from the caller's domain. It
	 * feeds host and the logout URL in stopService. It is static, so every caller sees the last
	 * resolved value.
	 */
	public static String IP = null;
	/**
	 * Server port saved by authWithAccount or parsed by authWithCertificationPath.
	 * authWithAccountPrepare and stopService later combine it with IP.
	 */
	public int port = 0;
	/**
	 * Legacy-API switch, set to true by startServiceByLocal and kickUser and cleared nowhere in
	 * this class. While true, sendMessage sends bare integer codes, setErrorCode remaps some
	 * codes, and a successful account login starts the VPN service automatically.
	 */
	public boolean flagOldApi = false;
	/**
	 * One-shot flag read by authWithAccountPrepare. When it is true, the next login post carries a
	 * fixed code value instead of an empty one, and the flag is cleared in the same step.
	 */
	public boolean isFindpassword = false;
	
	//认证源参数
	public String name = null;
	/**
	 * Read by authWithAccountPrepare, which Base64-encodes and then URL-encodes it for every login
	 * or kick request. kickOutCurrentUser therefore depends on this value surviving from the last
	 * authWithAccount call.
	 */
	public String password = null;
	public String certificatePath= null;
	public String certificatePassword = null;
	
	/**
	 * Intent extra key under which sendMessage puts either the legacy integer code, as a string,
	 * or the full JSON reply.
	 */
	private static final String MESSAGE_CODE = "MESSAGE_CODE";
	/**
	 * Created at class load, so the private constructor runs exactly once; every caller shares
	 * this instance through getVpnServiceManager.
	 */
	private static VPNServiceManager vpnServiceManager = new VPNServiceManager();
	/**
	 * Callback targets that sendMessage walks on whatever thread finished a request. Being a
	 * HashSet, one Handler is stored only once, however many times it is added.
	 */
	private Set<Handler> mHandlerSet = new HashSet<Handler>();
	/**
	 * Broadcast action strings; sendMessage sends one Intent per action for each reply.
	 */
	private Set<String> locationBroadcastReceiverSet = new HashSet<String>();
	
	//资源列表
	private List<Res_IP> res_IPs = null;
	/**
	 * These resource lists are only read through the public getters here; they are filled through
	 * the package-private setters.
	 */
	private List<Res_ShortCut> res_ShortCuts = null;
	private List<Res_Web> res_Webs = null;
	private String resourceInfo;
	/**
	 * Last failure code. Entry points reset it to VPN_SERVICE_NO_ERROR (-1). In legacy mode
	 * sendMessage reports this code in place of the reply's result whenever it is not -1.
	 */
	private int errorCode = VPNServiceManager.VPN_SERVICE_NO_ERROR;
	//用户信息
	private UserInfo userInfo;
	
	//连接超时时间（毫秒）
	private static int CONN_TIMEOUT_COUNT = 30*1000;
	
	/**
	 * Client UDP ports, range-checked and stored only through the getUdpPort and setUdpPort
	 * methods at the end of the class.
	 */
	private static int PORT_DEFAULT = 0;
	private static int PORT_SPARE = 0;
	/**
	 * cookies 用于标识登录用户的会话
	 */
	public static String cookies = null;
	/**
	 * session 用于标识登录用户的身份
	 */
	public static String session = null;
	/**
	 * host 表示目标服务器的ip地址和端口号
	 */
	public static String host = null;
	
	/**
	 * isExitFlag 记录是否注销
	 */
	public static boolean isExitFlag = false; 
	/**
	 * value和msg 是用于临时保存某些操作的结果中间变量
	 */
	private static String value = null;
	/**
	 * Each entry point obtains a fresh Message here. Its worker thread later sets obj to the JSON
	 * reply and passes it to sendMessage, which copies it per Handler rather than sending this
	 * instance itself.
	 */
	private static Message msg = null;
	
	/**
	 * Shared outcome code for the running flow. Each entry point resets it: to AUTH_FAILED in most
	 * flows and to AUTHENTICATION_SUCCESS in sendSMSPhone, so that whichever branch is not
	 * overwritten decides the reply.
	 */
	private static int result = AUTH_FAILED;
	/**
	 * Next login step derived from a redirect target by statusCodeWithString: 0 finished, 1 SMS, 2
	 * certificate, -2 change password, -3 no phone number. It is -1 when no step applies, and it
	 * is copied into the reply's nextAuthentication field.
	 */
	private static int nextAuthentication = -1;
	
	/**
	 * Clears the shared static connection state as well as the instance fields; it runs once, when
	 * the singleton is created.
	 */
	private VPNServiceManager(){
		IP = null;
		port = 0;
		name = null;
		password = null;
		certificatePath= null;
		certificatePassword = null;
		cookies = null;
	}
	
	public static VPNServiceManager getVpnServiceManager() {
		return vpnServiceManager;
	}

	/**
	 * 判断VPN是否在线
	 */
	public boolean isOnline(){
		// Reads the static online flag kept by SSLVPNService. Every auth entry point and
		// startVPNService refuse to proceed while it is true.
		return SSLVPNService.isOnline;
	}
	/**
	 * 使用账户密码进行认证
	 * @param context  调用这个方法的Activity【必须】
	 * @param IP 目标服务器地址，域名即可【必须】
	 * @param port 服务器端口号【必须】
	 * @param name 认证用户用户名【必须】
	 * @param password 用户密码【必须】
	 * @return boolean 调用的结果
	 */
	public boolean authWithAccount(final Context context,final String IP,final int port,final String name,final String password){
		LogTool.Log(Log.INFO, TAG, "authWithAccount()");
		// Clears any failure left by an earlier attempt; otherwise legacy sendMessage would report
		// that stale code instead of this attempt's result.
		setErrorCode(VPN_SERVICE_NO_ERROR);
		// Fresh reply container and reset outcome fields, so a new attempt never inherits
		// nextAuthentication or result from the previous one.
		msg = Message.obtain();
		result = AUTH_FAILED;
		nextAuthentication = -1;
		// Refuses while the tunnel is up. The caller gets a synchronous false plus an asynchronous
		// reply of type 1 with code 51 (VPNSERVICE_IS_ONLINE).
		if(isOnline()){
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg.obj = this.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION,VPNSERVICE_IS_ONLINE,-1, makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context,msg);
			return false;
		}
		// Null or empty address, user name or password is rejected with PARAMETER_INVALID (50);
		// the port value is taken as given.
		if(IP == null || IP.equals("") || name == null || name.equals("") || password == null || password.equals("")){
			setErrorCode(PARAMETER_INVALID);
			msg.obj = this.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION,PARAMETER_INVALID,-1,makeReason(context, PARAMETER_INVALID));
			sendMessage(context,msg);
			return false;
		}else{
			// The credentials are stored on the instance before the thread starts, because
			// authWithAccountPrepare reads these fields rather than taking them as parameters.
			this.port = port;
			this.name = name;
			this.password = password;
			// The network work runs on its own thread, since Android does not allow network access
			// from the main thread; only the JSON reply comes back, through sendMessage.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						VPNServiceManager.IP = InetAddress.getByName(new URL("https://"+IP).getHost()).getHostAddress();
						authWithAccountPrepare(context,false,msg);
					} catch (Exception e) {
						setErrorCode(NETWORK_CONNECTION_ERROR);
						msg.obj = makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION,NETWORK_CONNECTION_ERROR,-1,makeReason(context, NETWORK_CONNECTION_ERROR));
						sendMessage(context,msg);
						e.printStackTrace();
					}
				}
			}).start();
			// true only means the worker was started; the login result always arrives later
			// through sendMessage.
			return true;
		}
	}
	
	/**
	 * 使用证书进行认证
	 * @param context 调用这个方法的Activity【必须】
	 * @param IP 目标服务器地址，域名即可【必须】
	 * @param port 服务器端口号【必须】
	 * @param certificatePath 证书路径【必须】
	 * @param certificatePassword 证书密码【必须】
	 * @param isOnlyCert 是否是只是证书登录？（不需要依赖账号密码）【必须】
	 */
	public void authWithCertificationPath(Context context,final String IP,final String port,final String certificatePath,final String certificatePassword,final boolean isOnlyCert) {
		// Same reset-and-guard sequence as authWithAccount, but replies use type
		// REPLY_CERTIFICATE_AUTHENTICATION (2) and this method returns nothing.
		setErrorCode(VPN_SERVICE_NO_ERROR);
		LogTool.Log(Log.INFO, TAG, "authWithCertificationPath()");
		result = AUTH_FAILED;
		nextAuthentication = -1;
		msg = Message.obtain();
		if(isOnline()){
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg.obj = makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,VPNSERVICE_IS_ONLINE,-1,makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context,msg);
			return;
		}
		// The address is only null-checked, while the port must be a non-empty string; each string
		// is also checked for null.
		if(IP == null || port == null || port.equals("") || certificatePath == null || certificatePassword == null){
			setErrorCode(PARAMETER_INVALID);
			msg.obj = this.makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,PARAMETER_INVALID,-1,makeReason(context, PARAMETER_INVALID));
			sendMessage(context,msg);
			return ;
		}else{
			// Parsed on the caller's thread, so a non-numeric port throws NumberFormatException
			// straight back to the caller instead of producing a reply.
			this.port = Integer.parseInt(port);
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// Resolves the domain to a numeric address as authWithAccount does, and
						// builds host with the caller's port string; later calls reuse this host.
						VPNServiceManager.IP = InetAddress.getByName(new URL("https://"+IP).getHost()).getHostAddress();
						VPNServiceManager.host = "https://" + VPNServiceManager.IP + ":" + port;
					} catch (UnknownHostException	e) {
						e.printStackTrace();
						msg.obj = makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,NETWORK_CONNECTION_ERROR,-1,makeReason(context, NETWORK_CONNECTION_ERROR));
						VPNServiceManager.this.sendMessage(context, msg);
						return;
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					// The certificate login endpoint on the gateway.
					String urlString = host + "/certLogin";
					// Certificate_HttpClient builds a client from the certificate file and its
					// password; a null client is reported as AUTH_FAILED without any request being
					// sent.
					HttpClient httpClient = new Certificate_HttpClient().getNewHttpClient(certificatePath, certificatePassword);
					if (httpClient == null) {
						msg.obj = makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,AUTH_FAILED,-1,makeReason(context, AUTH_FAILED));
						VPNServiceManager.this.sendMessage(context, msg);
						return;
					}
					try {
						HttpGet httpGet = new HttpGet(urlString);
						httpGet.setHeader("User-Agent", "Android");
						// In a two-stage login the cookie from the preceding account login is
						// sent, so that the server continues that session; a certificate-only
						// login starts without one.
						if (!isOnlyCert && cookies != null) {
							httpGet.addHeader(new BasicHeader("Cookie", cookies));
						}
						HttpResponse httpResponse = httpClient.execute(httpGet);
						// The x-errcode response header carries the server's error code; "-1" is
						// kept when the header is absent.
						String errorCode = "-1";
						Header header = httpResponse.getFirstHeader("x-errcode");
						if (header != null)
							errorCode = header.getValue();
						for (Header h : httpResponse.getAllHeaders())
							System.out.println(h);
						LogTool.Log(Log.INFO, TAG, "authWithCertificationPath()" + httpResponse.getStatusLine());
						// Any status other than 200 is treated as a redirect whose Location
						// decides the next step. If the Location header is missing, the resulting
						// exception is caught below as AUTH_FAILED.
						if (HttpURLConnection.HTTP_OK != httpResponse.getStatusLine().getStatusCode()) {
							String location = httpResponse.getFirstHeader("Location").getValue();
							// Only a certificate-only login captures new cookies; a two-stage
							// login keeps the cookies set by the account step.
							if (isOnlyCert) {
								Header[] hs = httpResponse.getHeaders("Set-Cookie");
								CookieManager cookieManager = CookieManager.getInstance();
								if (hs != null) {
									for (Header h : hs) {
										// All Set-Cookie headers are written into the WebView
										// CookieManager under one fixed key and read back as a
										// single "name=value; name=value" string. The store is
										// then emptied, because removeAllCookie clears every
										// cookie held by the app's WebView.
										cookieManager.setCookie("cookie", h.getValue());
									}
								}
								cookies = cookieManager.getCookie("cookie");
								cookieManager.removeAllCookie();
								// Adding 13 skips the session cookie's name and its "=" sign; the
								// next 32 characters are taken as the session id that later
								// requests send back.
								int dptidIndex = cookies.indexOf("Dptech_SSLID=") + 13;
								session = cookies.substring(dptidIndex, dptidIndex + 32);
							}
							// Location is mapped to a step, for example a path containing
							// "/sslvpn/html/sslvpn_message" gives NEXT_AUTHENTICATION_SMS (1), and
							// getResult then turns step 1 into AUTHENTICATION_SUCCESS (10000).
							nextAuthentication = statusCodeWithString(location);
							result = getResult(nextAuthentication);
						} else {
							// With a 200 the server answers directly; for example, an x-errcode of
							// "2" becomes VPN_SERVICE_USER_PASSWD_ERROR, and a missing header
							// gives -1.
							result = Integer.parseInt(errorCode);
						}
					} catch (ClientProtocolException e) {
						result = AUTH_FAILED;
						LogTool.printStackTrace(e);
					} catch (IOException e) {
						result = AUTH_FAILED;
						LogTool.Log(Log.ERROR, TAG,	"authCertificate IOException " + e.toString());
					} catch (Exception e) {
						result = AUTH_FAILED;
						LogTool.printStackTrace(e);
					}finally{
						msg.obj = makeMessage(REPLY_CERTIFICATE_AUTHENTICATION,result,nextAuthentication,makeReason(context, result));
						sendMessage(context,msg);
					}
				}
			}).start();
		}
	}

	/**
	 * 用于踢用户，并根据返回值判断用户是否可以踢人
	 * @param context 调用这个方法的Activity【必须】
	 * @return boolean 
	 */
	public boolean kickOutCurrentUser(final Context context){
		// Repeats the login using the name, password, IP and port saved by the last
		// authWithAccount call, but posts to the kick endpoint so the server ends the other
		// session.
		LogTool.Log(Log.INFO, TAG, "kickOutCurrentUser()");
		setErrorCode(VPN_SERVICE_NO_ERROR);
		msg = Message.obtain();
		result = AUTH_FAILED;
		nextAuthentication = -1;
		// While online, the reply reuses the account-login type (1) rather than a separate type.
		if(isOnline()){
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg.obj = this.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION,VPNSERVICE_IS_ONLINE,-1, makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context,msg);
			return false;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// kickOther=true selects the /kick_other_user/ path; everything else matches a
				// normal account login.
				authWithAccountPrepare(context,true,msg);
			}
		}).start();
		return true;
	}
	
	/**
	 * Posts the form login and interprets the answer. A 200 carries an error code in its reason
	 * phrase; any other status is a redirect whose Location names the next page and whose
	 * Set-Cookie headers give the session. Every path ends by sending one reply built from result
	 * and nextAuthentication.
	 */
	private void authWithAccountPrepare(final Context context,final boolean kickOther,Message msg){
		LogTool.Log(Log.INFO, TAG, "authWithAccountPrepare()");
		String code = "";
		// The one-shot code is consumed here, so only the first login after isFindpassword is set
		// carries it.
		if(isFindpassword){
			code = "umcccc";
			isFindpassword = false;
		}
		HttpURLConnection httpURLConnection = null;
		try {
			URL url = null;
			// host is rebuilt from the resolved IP and the saved port; the SMS, phone-number,
			// change-password and connection-probe requests reuse it afterwards.
			host = "https://" + IP + ":" + port;
			if(kickOther){
				url = new URL(host+"/kick_other_user/");
			}else{
				url = new URL(host);
			}
			// The one-argument URLEncoder.encode uses the platform default encoding.
			String encodedName = URLEncoder.encode(name);
			// The password is taken as UTF-8, Base64-encoded and then URL-encoded, because Base64
			// output may contain '+', '/', '=' and, with Base64.DEFAULT, a trailing newline. For
			// example, "abc" gives "YWJj\n" and then "YWJj%0A".
			byte[] passwordBytes = password.getBytes("UTF-8");
			String base64Password = new String(Base64.encode(passwordBytes, 0, passwordBytes.length, Base64.DEFAULT),"UTF-8");
			String encodedPassword = URLEncoder.encode(base64Password);
			// The form fields the gateway reads; language is always 1, and code is empty unless
			// the one-shot flag was set.
			String data ="u_name="+encodedName+"&pawd="+encodedPassword+"&language=1&code="+code;
			byte[] postBytes = data.getBytes();
			LogTool.Log(Log.INFO, TAG, url.toString());
			FakeX509TrustManager.allowAllSSL();

			httpURLConnection = (HttpURLConnection) url.openConnection();
			
			// Login waits four times the configured timeout; with the default of 30000 ms that is
			// 120000 ms for connecting and for reading.
			httpURLConnection.setConnectTimeout(CONN_TIMEOUT_COUNT*4);
			httpURLConnection.setReadTimeout(CONN_TIMEOUT_COUNT*4);
			
			// Redirects are turned off so that the redirect status and its Location header can be
			// read here. The static setFollowRedirects call applies to every HttpURLConnection
			// created later in the process.
			httpURLConnection.setInstanceFollowRedirects(false);  
			HttpURLConnection.setFollowRedirects(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpURLConnection.setRequestProperty("user-agent", "Android");
			httpURLConnection.setRequestProperty("Content-Length", "" + postBytes.length);
			httpURLConnection.setDoOutput(true); 
			OutputStream out = httpURLConnection.getOutputStream();
			out.write(postBytes);
			
			// getResponseCode sends the posted body and waits for the status line.
			int status = httpURLConnection.getResponseCode();
			String statusMsg = httpURLConnection.getResponseMessage();
			// A 200 means the server answered with a code in the reason phrase, for example "2"
			// for a wrong password. A non-numeric phrase throws NumberFormatException, which the
			// generic catch turns into AUTH_FAILED.
			if (status == HttpURLConnection.HTTP_OK) {
				nextAuthentication = -1;
				result = Integer.parseInt(statusMsg);
			} else {
				// Cookie handling mirrors the certificate path: the Set-Cookie values are merged
				// through the WebView store, the store is cleared, and the 32-character session id
				// is cut after the 13-character name prefix.
				List<String> cookiesinfo = httpURLConnection.getHeaderFields().get("Set-Cookie");
				CookieManager cookieManager = CookieManager.getInstance();
				if (cookiesinfo != null) {
					for (String s : cookiesinfo) {
						cookieManager.setCookie("cookie",s);
					}
				}
				cookies = cookieManager.getCookie("cookie");
				cookieManager.removeAllCookie();
				int dptidIndex = cookies.indexOf("Dptech_SSLID=")+13;
				session = cookies.substring(dptidIndex, dptidIndex+32);
				// The redirect target picks the next step; a missing Location makes
				// statusCodeWithString throw, and that ends as AUTH_FAILED.
				nextAuthentication = statusCodeWithString(httpURLConnection.getHeaderField("Location"));
				result = getResult(nextAuthentication);
			}
		} catch (MalformedURLException e) {
			result = AUTH_FAILED;
			LogTool.Log(Log.ERROR, TAG,	"authUser MalformedURLException " + e.toString());
		} catch (IOException e) {
			// IOException, including connect and read timeouts, is reported as
			// NETWORK_CONNECTION_ERROR (91), unlike the certificate flow, which reports
			// AUTH_FAILED.
			result = NETWORK_CONNECTION_ERROR;
			LogTool.Log(Log.ERROR, TAG,	"authUser IOException " + e.toString());
		} catch (Exception e) {
			result = AUTH_FAILED;
			e.printStackTrace();
		} finally {
			// A success leaves errorCode at VPN_SERVICE_NO_ERROR from the entry point, so legacy
			// sendMessage does not report a failure for it.
			if (AUTHENTICATION_SUCCESS != result) {
				this.setErrorCode(result);
			}
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
			// The reply carries nextAuthentication, so the caller learns whether an SMS,
			// certificate or password-change step must follow.
			msg.obj = this.makeMessage(REPLY_ACCOUNT_PASSWORD_AUTHENTICATION,result,nextAuthentication,makeReason(context, result));
			sendMessage(context,msg);
		}
	}
	/**
	 * 获取绑定的手机号码及重发间隔
	 * @param context 调用这个方法的Activity【必须】
	 */
	public void requestTelephoneNumber(final Context context){
		LogTool.Log(Log.INFO, TAG, "requestTelephoneNumber()");
		// Needs host and session from an earlier successful login; the reply type is
		// REPLY_REQUEST_TELPHONE_NUMBER (3).
		msg = Message.obtain();

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection conn = null;
				BufferedInputStream input = null;
				try{
					// GET request for the user's attributes, identified only by the session
					// cookie.
					URL url = new URL(host+"/virtualRequest/user_attr");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					conn.setRequestProperty("Cookie", "Dptech_SSLID="+session);
					// The body stream is opened first, because the success path below reads from
					// it.
					input = new BufferedInputStream( conn.getInputStream() );
					String statusMsg = conn.getResponseMessage();
					// A numeric reason phrase is a server error code and becomes the result. Any
					// non-numeric phrase throws NumberFormatException, and that catch is the path
					// that parses the phone number.
					msg.obj = makeMessage(REPLY_REQUEST_TELPHONE_NUMBER,Integer.parseInt(statusMsg),makeReason(context, Integer.parseInt(statusMsg)));
				}catch(NumberFormatException e){
					// The body is parsed as JSON. A type of 0 yields the bound number and retry
					// interval; any other type means no number is configured, reported as
					// AUTH_SMS_TELNUM_NULL (80).
					TelephoneNumber sms = parseTelephoneNumber(input);
					if(sms!=null){
						if(sms.getType() == 0){
							msg.obj = makeSmsInfoMessage(REPLY_REQUEST_TELPHONE_NUMBER,AUTHENTICATION_SUCCESS,sms,makeReason(context, AUTHENTICATION_SUCCESS));
						}else{
							msg.obj = makeMessage(REPLY_REQUEST_TELPHONE_NUMBER,AUTH_SMS_TELNUM_NULL,makeReason(context, AUTH_SMS_TELNUM_NULL));
						}
					}else{
						// null means the body could not be read or parsed.
						msg.obj = makeMessage(REPLY_REQUEST_TELPHONE_NUMBER,NETWORK_CONNECTION_ERROR,makeReason(context, NETWORK_CONNECTION_ERROR));
					}

				}catch(MalformedURLException e){
					msg.obj = makeMessage(REPLY_REQUEST_TELPHONE_NUMBER,NETWORK_CONNECTION_ERROR,makeReason(context, NETWORK_CONNECTION_ERROR));
					e.printStackTrace();
				}catch(Exception e){
					msg.obj = makeMessage(REPLY_REQUEST_TELPHONE_NUMBER,NETWORK_CONNECTION_ERROR,makeReason(context, NETWORK_CONNECTION_ERROR));
					e.printStackTrace();
				}finally{
					// One reply is sent whatever the outcome.
					sendMessage(context,msg);
				}
			}
		}).start();
	}
	/**
	 * 发送手机号
	 * @param context 调用这个方法的Activity【必须】
	 * @param ip 目标服务器地址，域名即可【必须】
	 * @param port 服务器端口号【必须】
	 * @param id 手机号【必须】
	 */
	public void sendSMSPhone(Context context,String ip,int port,String id){
		LogTool.Log(Log.INFO, TAG, "sendSMSPhone()");
		// Starts as success; only the catch blocks lower it, so any completed exchange is reported
		// as success with the server's body attached.
		result = AUTHENTICATION_SUCCESS;
		msg = Message.obtain();
		// The port must be 1 to 65535 and the address and phone number non-empty; otherwise
		// PARAMETER_INVALID is sent synchronously and no thread starts.
		if( ip == null || ip.equals("") || id == null || id.equals("") || port <= 0 || port > 65535){
			setErrorCode(PARAMETER_INVALID);
			msg.obj = makeMessage(REPLY_SEND_SMS_TELEPHONE,PARAMETER_INVALID,-1,makeReason(context, PARAMETER_INVALID));
			sendMessage(context,msg);
			return;
		}
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpURLConnection conn = null;
				BufferedInputStream buf = null;
				// Uses the caller's address as given, without the DNS step the login methods
				// perform, and does not touch host.
				String url = "https://"+ip+":"+port;
				try{
					FakeX509TrustManager.allowAllSSL();
					URL serverUrl = new URL(url + "/virtualRequest/SSLVPN_SMS_AUTH");
					conn = (HttpURLConnection) serverUrl.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					// No login exists yet in this flow, so the session cookie is sent with an
					// empty value.
					conn.setRequestProperty("Cookie", "Dptech_SSLID=");
					StringBuffer sb = new StringBuffer();
					sb.append("telephone="+URLEncoder.encode(id));
					byte[] data = sb.toString().getBytes();
					conn.setRequestProperty("Content-Length", "" + data.length);
					// Turning on output makes HttpURLConnection send the "telephone=" form as a
					// POST.
					conn.setDoOutput(true); 
					OutputStream out = conn.getOutputStream();
					out.write(data);
					buf = new BufferedInputStream( conn.getInputStream() );
					String response = "";
					// The whole body is read in 1024-byte chunks, decoded with the default charset
					// and appended to response.
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = buf.read(buffer)) != -1) {
						String buffString = new String(buffer, 0, len);
						response += buffString;
					}
					// A body starting with "{" is kept as a JSON object; anything else is wrapped
					// in double quotes so it sits in the reply as a JSON string. For example, a
					// body of ok becomes "ok".
					if(response.startsWith("{")){
						value = response;
					}else {
						value = "\"" +response+ "\"";
					}		
				}catch(IOException e){
					result = NETWORK_CONNECTION_ERROR;
					e.printStackTrace();
				}catch(Exception e){
					result = AUTH_FAILED;
					e.printStackTrace();
				}finally{
					if (conn != null) {
						conn.disconnect();
					}
					if (AUTHENTICATION_SUCCESS != result) {
						msg.obj = makeMessage(REPLY_SEND_SMS_TELEPHONE,result,makeReason(context, result));
						sendMessage(context,msg);
					}else{
						// On success the server body is placed in the reply's reason field instead
						// of a makeReason text.
						msg.obj = makeMessage(REPLY_SEND_SMS_TELEPHONE,result,value);
						sendMessage(context,msg);
					}
				}
			}
		}).start();
	}
	/**
	 * 请求验证码
	 * @param context 调用这个方法的Activity【必须】
	 */
	public void requestSMSCode(final Context context){
		LogTool.Log(Log.INFO, TAG, "requestSMSCode()");
		// AUTH_FAILED stays the result only when the URL is malformed, because that catch leaves
		// it unchanged.
		result = AUTH_FAILED;
		msg = Message.obtain();

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				HttpURLConnection conn = null;
				BufferedInputStream input = null;
				try{
					// GET on the code endpoint asks the gateway to send an SMS code to the bound
					// phone.
					URL url = new URL(host+"/virtualRequest/AUTH_CODE");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					conn.setRequestProperty("Cookie", "Dptech_SSLID="+session);
					input = new BufferedInputStream( conn.getInputStream() );
					
					String statusMsg = conn.getResponseMessage();
					
					// Reason phrase "success" means the body holds JSON whose type 0 is success.
					// -10 is parseSMSCode's value when the body could not be parsed, reported as a
					// network error; any other type is AUTH_SMS_CODE_REQUEST_FAIL (81).
					if(statusMsg.equals("success")){ 
						int getResult = parseSMSCode(input);
						if(getResult == 0){
							result = AUTHENTICATION_SUCCESS;
						}else if(getResult == -10){
							result = NETWORK_CONNECTION_ERROR;
						}else{
							result = AUTH_SMS_CODE_REQUEST_FAIL;
						}
					}else if(statusMsg.equals("failure")){
						result = AUTH_SMS_CODE_REQUEST_FAIL;
					}else{
						// Any other phrase must be a numeric server code; a non-numeric one throws
						// and ends as NETWORK_CONNECTION_ERROR.
						result = Integer.parseInt(statusMsg);
					}
				}catch(MalformedURLException e){
					e.printStackTrace();
				}catch(Exception e){
					result = NETWORK_CONNECTION_ERROR;
					e.printStackTrace();
				}finally{
					// Any failure stops the VPN service and logs the session out before the reply
					// is sent, so the caller must log in again before retrying.
					if(result != AUTHENTICATION_SUCCESS){stopService(context);}
					msg.obj = makeMessage(REPLY_REQUEST_SMS_CODE, result,makeReason(context, result));
					sendMessage(context,msg);
				}
			}
		}).start();
	}
	/**
	 * 使用短信验证码进行认证
	 * @param context 调用这个方法的Activity【必须】
	 * @param code用户输入的验证码 【必须】
	 */
	public void authWithSMSCode(Context context,String code) {
		// Posts the user's code to the same endpoint requestSMSCode uses, and replies with type
		// REPLY_SEND_SMS_CODE (5) plus the next step.
		LogTool.Log(Log.INFO, TAG, "authWithSMSCode()");
		result = AUTH_FAILED;
		nextAuthentication = -1;
		msg = Message.obtain();

		new Thread(new Runnable() {
			
			@Override
			public void run() {

				HttpURLConnection conn = null;
				BufferedInputStream input = null;
				try{
					URL url = new URL(host+"/virtualRequest/AUTH_CODE");
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
					conn.setReadTimeout(CONN_TIMEOUT_COUNT);
					conn.setRequestProperty("user-agent", "Android");
					conn.setRequestProperty("Cookie", "Dptech_SSLID="+session);
					StringBuffer sb = new StringBuffer();
					sb.append("vCode="+code);
					byte[] data = sb.toString().getBytes();
					conn.setRequestProperty("Content-Length", "" + data.length);
					conn.setDoOutput(true); 
					OutputStream out = conn.getOutputStream();
					out.write(data);

					input = new BufferedInputStream( conn.getInputStream() );
					String statusMsg = conn.getResponseMessage();
					// A numeric reason phrase is a server error code. Otherwise
					// NumberFormatException leads to the JSON body, which carries the verdict.
					result = Integer.parseInt(statusMsg);

				}catch(NumberFormatException e){
					// parseSMSCode also stores the body's "value" in the static value field. With
					// type 0, that value is a page path mapped like a redirect; for example, a
					// path containing "sslvpn_simple_res.xml" gives step 0 and then
					// AUTHENTICATION_SUCCESS.
					int authResult = parseSMSCode(input);
					if(authResult == 0){
						nextAuthentication = statusCodeWithString(value);
						result = getResult(nextAuthentication);
					}else if(authResult == -10){
						result = NETWORK_CONNECTION_ERROR;
					}else if(authResult == VPN_SERVICE_NO_RESOURCE){
						result = VPN_SERVICE_NO_RESOURCE;
					}else{
						result = AUTH_SMS_CODE_INPUT_ERROR;
					}
				}catch(Exception e){
					e.printStackTrace();
				}finally{

					// A wrong code keeps the session so the user can retype it; every other
					// failure stops the service and logs out.
					if(result != AUTHENTICATION_SUCCESS && result != AUTH_SMS_CODE_INPUT_ERROR ){stopService(context);}
					msg.obj = makeMessage(REPLY_SEND_SMS_CODE, result,nextAuthentication,makeReason(context, result));
					sendMessage(context,msg);
				}
			}
		}).start();
	}

	/**
	 * Joins all lines of the body, each preceded by a newline that JSON parsing skips as
	 * whitespace, and reads "type" and "value". Any failure, including a null stream or a missing
	 * field, returns null. Both streams are closed in every case.
	 */
	private TelephoneNumber parseTelephoneNumber(InputStream is) {

		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(is));// 初始化BufferedReader对象
			String line = null; // 读取数据
			while ((line = in.readLine()) != null) { // 将读取到的数据拼接起来
				sb.append("\n");
				sb.append(line);
			}

			JSONObject jobj = new JSONObject(sb.toString()); 
			TelephoneNumber sms = new TelephoneNumber();
			sms.setType(jobj.getInt("type"));
			sms.setTelephoneNumber(jobj.getString("value"));
			// retryTime is required only when type is 0; if it is missing there, getInt throws and
			// the method returns null.
			if(sms.getType() == 0){
				sms.setRetryTime(jobj.getInt("retryTime"));
				sms.setTelephoneNumber(jobj.getString("value"));
			}
			return sms;
		} catch (Exception e) {
			LogTool.printStackTrace(e);
			return null;
		} finally {
			try {
				if(is != null)is.close();
				if(in != null)in.close();
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
	}

	/**
	 * Returns the body's "type" field, or -10 when the stream cannot be read or parsed. As a side
	 * effect it stores "value" in the static value field, or "" when absent, which authWithSMSCode
	 * then reads.
	 */
	private int parseSMSCode(InputStream is){
		StringBuffer sb = new StringBuffer();
		BufferedReader in = null;
		int type = -10;
		try {
			in = new BufferedReader(new InputStreamReader(is));// 初始化BufferedReader对象
			String line = null;// 读取数据
			while ((line = in.readLine()) != null) { // 将读取到的数据拼接起来
				sb.append("\n");
				sb.append(line);
			}

			JSONObject jobj = new JSONObject(sb.toString()); 

			type = jobj.getInt("type");
			value = jobj.optString("value");


		} catch (Exception e) {
			LogTool.printStackTrace(e);
		} finally {
			try {
				if(is != null)is.close();
				if(in != null)in.close();
			} catch (IOException e) {
				LogTool.printStackTrace(e);
			}
		}
		return type;
	}

	/**
	 * Turns a step from statusCodeWithString into the result code. Steps 0, 1 and 2 mean this
	 * stage passed, so all give AUTHENTICATION_SUCCESS (10000), and nextAuthentication tells what
	 * follows. -2 and -3 pass through unchanged, while -1 and any unknown value become AUTH_FAILED
	 * (40).
	 */
	private int getResult(int resultCode){
		switch(resultCode){
		case AUTHENTICATION_FINISH: case NEXT_AUTHENTICATION_SMS: case NEXT_AUTHENTICATION_CERTIFICATION: return AUTHENTICATION_SUCCESS;
		case AUTHENTICATION_FAILED: return AUTH_FAILED;
		case NEXT_AUTHENTICATION_CHANGE_PWD: getUserInfo(); return NEXT_AUTHENTICATION_CHANGE_PWD;
		case NO_MOBILE_PHONENUMBER_CONFIGURED: return NO_MOBILE_PHONENUMBER_CONFIGURED;
		default: return AUTH_FAILED;
		}
	}

	/**
	 * Classifies a redirect target or SMS value by substring, checking the groups top to bottom so
	 * the first match wins. English and Chinese page variants map alike; for example,
	 * ".../change_password_en.htm" gives -2, and a target matching nothing gives -1. A null value
	 * throws NullPointerException, which every caller catches.
	 */
	private int statusCodeWithString(String value){
		if(value.contains("sslvpn_simple_res.xml")||value.contains("sslvpn_simple_res_en.xml")
				||value.contains("/sslvpn/html/reset_password.htm")||value.contains("/sslvpn/html/reset_password_en.htm")){
			return AUTHENTICATION_FINISH;
		}else if(value.contains("/sslvpn/html/change_password.htm")||value.contains("/sslvpn/html/change_password_en.htm")
				||value.contains("/sslvpn/html/flogin_chpwd.html")||value.contains("/sslvpn/html/flogin_chpwd_en.html")){
			return NEXT_AUTHENTICATION_CHANGE_PWD;
		}

		else if(value.contains("/sslvpn/html/sslvpn_message")){
			return NEXT_AUTHENTICATION_SMS;
		}else if(value.contains("/sslvpn/html/sslvpn_usbkey")){
			return NEXT_AUTHENTICATION_CERTIFICATION;
		}else if(value.contains("/sslvpn/html/sslvpn_system_warning")){
			return NO_MOBILE_PHONENUMBER_CONFIGURED;
		}else{
			return AUTHENTICATION_FAILED;
		}
	}

	/**
	 * 生成json数据
	 * @param type 请求编号[必须]
	 * @param result 返回的结果error值[必须]
	 * @param nextAuthentication 认证错误码[必须]
	 * @param reason 该错误码的错误原因[必须]
	 * @return json数据
	 */
	public static String makeMessage(int type,int result,int nextAuthentication,String reason){
		// Plain concatenation, so reason must already be a JSON literal, as makeReason's quoted
		// strings are. For example, type 1, result 51 and nextAuthentication -1 give
		// {"type":1,"result":51,"nextAuthentication":-1,"reason":"VPN service is online!"}. If the
		// text is not valid JSON, sendMessage cannot parse it and delivers nothing.
		return "{\"type\":"+type+",\"result\":"+result+",\"nextAuthentication\":"+nextAuthentication+",\"reason\":"+reason+"}";
	}
	/**
	 * 生成短信认证的json数据
	 * @param type 请求编号[必须]
	 * @param result 返回的结果error值[必须]
	 * @param sms 包括retryTime、type（错误类型）、telephoneNumber【必须】
	 * @param reason 该错误码的错误原因[必须]
	 * @return json数据
	 */
	public static String makeSmsInfoMessage(int type,int result,TelephoneNumber sms,String reason){
		// The phone number is inserted without quotes, unlike a string value, next to the retry
		// interval taken from the parsed TelephoneNumber.
		return "{\"type\":"+type+",\"result\":"+result+","+"\"phoneNumber\":"+sms.getTelephoneNumber()+",\"retryTime\":"+sms.getRetryTime()+",\"reason\":"+reason+"}";
	}
	/**
	 * 生成json数据
	 * @param type 请求编号[必须]
	 * @param result 返回的结果error值[必须]
	 * @param reason 该错误码的错误原因[必须]
	 * @return json数据
	 */
	public static String makeMessage(int type,int result,String reason){
		// Same JSON shape without nextAuthentication; used by the phone-number, SMS and
		// start-service replies.
		return "{\"type\":"+type+",\"result\":"+result+",\"reason\":"+reason+"}";
	}
	/**
	 * 生成json数据
	 * @param type 请求编号[必须]
	 * @param result 返回的结果error值[必须]
	 * @param value 保存用户授权的资源【必须】
	 * @param reason 该错误码的错误原因[必须]
	 * @return json数据
	 */
	public static String makeUserResourceMessage(int type,int result,String value,String reason){
		// The value is wrapped in square brackets, so the caller must pass JSON elements, for
		// example objects separated by commas.
		return "{\"type\":"+type+",\"result\":"+result+",\"data\":["+value+"],\"reason\":"+reason+"}";
	}
	/**
	 * 生成json数据
	 * @param type 请求编号[必须]
	 * @param result 返回的结果error值[必须]
	 * @param value 保存用户基本信息【必须】
	 * @param reason 该错误码的错误原因[必须]
	 * @return json数据
	 */
	public static String makeUserInfoMessage(int type,int result,String value,String reason){
		return "{\"type\":"+type+",\"result\":"+result+",\"data\":["+value+"],\"reason\":"+reason+"}";
	}
	
	/**
	 * 生成错误码的错误原因
	 * @param context【必须】
	 * @param result错误类型【必须】
	 * @return 错误原因
	 */
	public String makeReason(Context context,int result){
		// Each code maps to an {English, Chinese} pair, already quoted as JSON literals; success
		// alone is a two-element JSON array. Codes not listed, such as VPN_SERVICE_NO_ERROR, fall
		// to a generic connection message, and codes 13 and 14 share one text.
		String[] reasons;
		switch(result){
		case AUTHENTICATION_SUCCESS:reasons = new String[]{"[\"Successed\", \"成功\"]","[\"Successed\", \"成功\"]"};break;
		case VPN_SERVICE_LOGIN_AGAIN:reasons = new String[]{"\"The login session hsa been canceled by administrator or the account has been logged elsewhere!\"","\"此次登录会话已被管理员注销或此账号已在其它地方登录!\""};break;
		case VPN_SERVICE_DATA_ERROR:reasons = new String[]{"\"Your post data is error!\"","\"您发送的数据有误!\""};break;
		case VPN_SERVICE_USER_PASSWD_ERROR:reasons = new String[]{"\"Wrong Username or Password!\"","\"用户名密码不匹配!\""};break;
		case VPN_SERVICE_VALID_CODE_ERROR:reasons = new String[]{"\"Valid code error!\"","\"验证码错误!\""};break;
		case VPN_SERVICE_IP_LOCKED:reasons = new String[]{"\"Your IP has been locked!\"","\"您的IP已经被锁定，请稍后再试!\""};break;
		case VPN_SERVICE_USER_LOCKED:reasons = new String[]{"\"Your account has been locked!\"","\"该账户已被锁定，请联系管理员!\""};break;
		case VPN_SERVICE_USER_INVALID:reasons = new String[]{"\"The account is invalid!\"", "\"用户名无效，请重新登录!\""};break;
		case VPN_SERVICE_USER_DISABLE:reasons = new String[]{"\"The state of the user is disable!\"","\"账户未启用，请联系管理员!\""};break;
		case VPN_SERVICE_TIME_LIMIT:reasons = new String[]{"\"The account has been out of time limit!\"","\"账户已过期，请联系管理员!\""};break;
		case VPN_SERVICE_PERIOD_ERROR:reasons = new String[]{"\"Login at wrong period!\"","\"此时段不允许该用户登录!\""};break;
		case VPN_SERVICE_KICK_USER:reasons = new String[]{"\"The user has been logged in!\"","\"用户已登录!\""};break;
		case AUTH_SMS_CODE_INPUT_ERROR:reasons = new String[]{"\"Failed to auth!\"","\"认证失败!\""};break;
		case AUTH_SMS_TELNUM_NULL:reasons = new String[]{"\"Not configured phone number!\"","\"未配置手机号!\""};break;
		case AUTH_SMS_CODE_REQUEST_FAIL:reasons = new String[]{"\"Failed to request valid code!\"","\"验证码请求失败!\""};break;
		case NETWORK_CONNECTION_ERROR:reasons = new String[]{"\"Network connection error!\"","\"网络连接异常!\""};break;
		case VPNSERVICE_IS_ONLINE:reasons = new String[]{"\"VPN service is online!\"","\"VPN服务已连接！\""};break;
		case VPN_SERVICE_CONNECT_SUCCESS:reasons = new String[]{"\"VPN service connected!\"","\"VPN服务连接成功！\""};break;
		case VPN_SERVICE_CONNECT_CLOSED:reasons = new String[]{"\"VPN service disconnected, login again!\"","\"VPN服务已断开，请重新登录！\""};break;
		case VPN_SERVICE_RECONNECT:reasons = new String[]{"\"VPN service reconnect!\"","\"VPN服务正在重连！\""};break;
		case VPN_SERVICE_GET_TAP_INFO_FAILED:reasons = new String[]{"\"Get tap info failed, login again!\"","\"获取虚拟网卡信息失败，请重新登录！\""};break;
		case VPN_SERVICE_GET_IP_RES_FAILED:reasons = new String[]{"\"Get resource failed, login again!\"","\"获取资源失败，请重新登录！\""};break;
		case VPN_SERVICE_GET_SA_FAILED:reasons = new String[]{"\"get SA failed,login again！\"","\"获取SA失败，请重新登录！\""};break;
		case VPN_SERVICE_IP_LOCKED_CODE:reasons = new String[]{"\"Your IP has been locked!\"","\"您的IP已经被锁定，请稍后再试!\""};break;
		case PARAMETER_INVALID:reasons = new String[]{"\"Invalid parameter!\"","\"参数无效!\""};break;
		case AUTH_FAILED:reasons = new String[]{"\"Failed to auth!\"","\"认证失败!\""};break;
		case VPN_SERVICE_HELPER_DENIED:reasons = new String[]{"\"Helper accesses denied!\"","\"不允许使用小助手登录，请联系管理员!\""};break;
		case VPN_SERVICE_AUTH_TYPE_FAIL:reasons = new String[]{"\"Authentication failed, the authentication is not enabled!\"","\"认证失败，未启用该认证!\""};break;
		case VPN_SERVICE_MAX_ONLINE:reasons = new String[]{"\"Beyond count of max online user!\"","\"超过最大在线用户数限制!\""};break;
		case NEXT_AUTHENTICATION_CHANGE_PWD:reasons = new String[]{"\"The next step is to force the password change!\"","\"下一步为强制修改密码!\""};break;
		case VPN_SERVICE_CON_FAIL:reasons = new String[]{"\"Connect authentication server failed!\"","\"连接认证服务器失败!\""};break;
		case VPN_SERVICE_AUTH_FAIL:reasons = new String[]{"\"Authentication failed!\"","\"账号认证失败!\""};break;
		case VPN_SERVICE_NO_RESOURCE:reasons = new String[]{"\"No resource, configure the resource!\"","\"资源为空，请配置资源!\""};break;
		case VPN_WEAK_PASSWORD_FAIL:reasons = new String[]{"\"Weak password detected, please modify!\"","\"检测到弱口令，请修改!\""};break;
		case VPN_SERVICE_TIME_OUT_ERROR:reasons = new String[]{"\"Due to the long time no operation,the login session has been canceled!\"","\"由于长时间未操作，此次登录会话已被注销!\""};break;
		case VPN_SERVICE_ONLINT_TIME_OVER:reasons = new String[]{"\"Online time over, please login again!\"","\"在线时间过长，请重新登录!\""};break;
		case VPN_SERVICE_NOT_MATHCH:reasons = new String[]{"\"The hardware information do not match!\"","\"硬件信息不匹配，请联系管理员!\""};break;
		case VPN_SERVICE_PUBLIC_ERROR:reasons = new String[]{"\"The number of public account is excess!\"","\"账户公用个数达到上限!\""};break;
		case NO_MOBILE_PHONENUMBER_CONFIGURED:reasons = new String[]{"\"Not configured phone number!\"","\"未配置手机号!\""};break;
		case VPN_SERVICE_FILE_REQ_ERROR:reasons = new String[]{"\"File request error!\"","\"请求文件失败!\""};break;
		case VPN_SERVICE_LOCAL_AUTH_FAIL:reasons = new String[]{"\"Username ,password or database wrong!\"","\"用户名密码认证失败!\""};break;
		case VPN_SERVICE_RESTART_SYSTEM:reasons = new String[]{"\"The virtual network adapter init failed, please restart system!\"","\"虚拟网络适配器初始化失败,请重启系统!\""};break;
		default: reasons = new String[]{"\"Connection is unusual, please check the network Settings or the address is correct!\"","\"连接异常，请检查网络设置或地址是否正确！\""};break;
		
		}
		// Index 1 is chosen for a Chinese locale, otherwise index 0.
		if(isChinese(context)){
			return reasons[1];
		}else{
			return reasons[0];
		}
	}
	private boolean isChinese(Context context){
		String language = context.getResources().getConfiguration().locale.getLanguage();
		// The locale's language code is "zh" for Chinese, so the check matches it.
		if(language.endsWith("zh")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * 开始vpn服务
	 * @param context 调用这个方法的Activity【必须】
	 */
	public void startVPNService(Context context){
		// When already online, a type-8 reply with VPNSERVICE_IS_ONLINE is sent. Otherwise the
		// service is just started and this method sends no reply.
		if(isOnline()){
			setErrorCode(VPNSERVICE_IS_ONLINE);
			msg = Message.obtain();
			msg.obj = this.makeMessage(REPLY_START_VPN_SERVICE,VPNSERVICE_IS_ONLINE,makeReason(context, VPNSERVICE_IS_ONLINE));
			sendMessage(context,msg);
			return ;
		}
		Intent intent_service = new Intent(context,SSLVPNService.class);
		context.startService(intent_service);
	}
	/**
	 * 改变密码
	 * @param context 调用这个方法的Activity【必须】
	 * @param oldPwd 老密码【必须】
	 * @param newPwd 新密码【必须】
	 * @param changePasswordType 密码修改类型（普通[VPN_SERVICE_CHANGEPASSWORD_TYPE_GENERAL]和强制第一次认证[VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST]）【必须】 
	 * @param handler 接收结果的Handler【必须】
	 */
	public void changePassword(Context context,final String oldPwd,final String newPwd,final int changePasswordType,final Handler handler) {
		// userInfo must have been set through setUserInfo first. If the server disables password
		// changes (en_chpwd 0), only the forced first-login change is allowed. Results go straight
		// to the given Handler as bare codes 2020 to 2029 or 2004, not through sendMessage.
		if(userInfo.getEn_chpwd()==0&&changePasswordType!=VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST){
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_DISABLE_CHPWD);
			return; 
		}
		// Checks run in order and only the first failure is reported; for example, an unchanged
		// password is reported as 2023 even if it also holds a banned character.
		if(oldPwd == null || newPwd == null || oldPwd.equals("") || newPwd.equals("")) {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_NOT_NULL);
			return;
		}
		else if(newPwd.equals(oldPwd)) {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_UNMODIFIED);
			return;
		}
		else if(newPwd.indexOf("&") != -1
				||newPwd.indexOf("<") != -1 
				||newPwd.indexOf(">") != -1
				||newPwd.indexOf(" ") != -1
				||newPwd.indexOf("?") != -1
				||newPwd.indexOf("'") != -1
				||newPwd.indexOf("\"") != -1
				||newPwd.indexOf("\\") != -1
				||newPwd.indexOf("/") != -1)  {
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_ILLEGAL_CHARACTERS);
			return;
		}
		else if(this.userInfo.getPassword_level() == 3 && newPwd.length() > 16){
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_TOO_LONG);
			return;
		}
		else if(this.userInfo.getPassword_level() == 2 && (newPwd.length() > 16 || newPwd.length() < 8 || newPwd.indexOf(this.userInfo.getUsername())!=-1)){
			handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_CONTAIN_USERNAME);
			return;
		}
		else if(this.userInfo.getPassword_level() == 1){
			// Level 1 also needs at least one digit, one upper-case and one lower-case letter.
			// "Abcdefg1" passes, while "abcdefg1" fails for lack of an upper-case letter and gets
			// 2028. Any other level skips all strength checks.
			Pattern p1 = Pattern.compile(".*\\d+.*");
			Matcher m1 = p1.matcher(newPwd);
			Pattern p2 = Pattern.compile(".*[A-Z]+.*");
			Matcher m2 = p2.matcher(newPwd);
			Pattern p3 = Pattern.compile(".*[a-z]+.*");
			Matcher m3 = p3.matcher(newPwd);
			
			if(!m1.matches()||!m2.matches()||!m3.matches() || newPwd.length() > 16 || newPwd.length() < 8 || newPwd.indexOf(this.userInfo.getUsername())!=-1) {
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_NOT_STRENGTH);
				return;
			}
		}
		new Thread(new Runnable() {
			public void run() {
				try {	
					// /update_passwd/ serves both ordinary and forced changes unless the probe
					// below switches the path.
					URL resUrl = new URL(host + "/update_passwd/");//不区分强制更改
					String postData =  "old_passwd="+URLEncoder.encode(oldPwd)+"&new_passwd="+URLEncoder.encode(newPwd);
					// getConnInfo returns null when the version page is not a plain 200 or the
					// request fails. Only then does a forced first change use /flogin_chpwd/, with
					// a trailing "&" added to the form.
					if(getConnInfo("/sslvpn/action/VPNVersion")==null&&changePasswordType==VPN_SERVICE_CHANGEPASSWORD_TYPE_FIRST){
						resUrl = new URL(host + "/flogin_chpwd/");//一次更改
						postData+="&";
					}
					byte[] postBytes = postData.getBytes();
					LogTool.Log(Log.INFO, TAG, "changePassword() "+resUrl);
					FakeX509TrustManager.allowAllSSL();
					HttpURLConnection conn = (HttpURLConnection) resUrl.openConnection();
					// Fixed 5 second timeouts, independent of setTimeOut.
					conn.setConnectTimeout(5*1000);
					conn.setReadTimeout(5*1000);
					// Sends the whole stored cookie string rather than only the session id.
					conn.setRequestProperty("Cookie", VPNServiceManager.this.getCookie());
					conn.setInstanceFollowRedirects(false);  
					HttpURLConnection.setFollowRedirects(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", "" + postBytes.length);
					conn.setDoOutput(true);
					OutputStream out = conn.getOutputStream();
					out.write(postBytes);
					int status = conn.getResponseCode();
					String statusMsg = conn.getResponseMessage();
					LogTool.Log(Log.INFO, TAG, "status = " + status +"  statusMsg = "+statusMsg);
					// At most 64 bytes of the body are read, in a single read call.
					byte[] data = new byte[64];
					int count = conn.getInputStream().read(data);
					LogTool.Log(Log.INFO, TAG, "buffer = " + new String(data));
					conn.disconnect();
					// Success requires status 200, the reason phrase "vCode" and at least one byte
					// of body.
					if(status==200&&statusMsg.equals("vCode")&&count>0)
					{
						String res = new String(data);
						// Characters from index 8 up to the first comma are parsed as the server's
						// verdict. 0 reports success; any other number falls through to
						// CHANGEPASSWORD_FAIL.
						int vCode = Integer.valueOf(res.substring(8, res.indexOf(",")));
						if(vCode == 0) {
							handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_SUCCESS);
							return;
						}
					}
				} catch (IOException e) {
					// Connection or read failures are reported as VPN_SERVICE_CONNECT_IOERROR
					// (2004).
					handler.sendEmptyMessage(VPN_SERVICE_CONNECT_IOERROR);
					return;
				}
				// Every other outcome, including a non-zero verdict or a reply of the wrong shape,
				// is reported as a plain failure (2021).
				handler.sendEmptyMessage(VPN_SERVICE_CHANGEPASSWORD_FAIL);
			}
		}).start();
		return ;
	}
	/**
	 * Sends a GET to host plus suffix with the session cookie. It returns the body stream only for
	 * a 200 whose reason phrase is not "login_again", and null for any other status or for a URL
	 * or I/O failure.
	 */
	private InputStream getConnInfo(String suffix){
		try {
			FakeX509TrustManager.allowAllSSL();
			LogTool.Log(Log.INFO, TAG, host + suffix);
			URL url = new URL(host + suffix);
			HttpURLConnection conn =
					(HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(CONN_TIMEOUT_COUNT);
			conn.setReadTimeout(CONN_TIMEOUT_COUNT);
			conn.setRequestProperty("Cookie", "Dptech_SSLID="+session);

			int status = conn.getResponseCode();
			String statusMsg = conn.getResponseMessage();
			LogTool.Log(Log.INFO, TAG, status + " " + statusMsg);

			if (status != HttpURLConnection.HTTP_OK||statusMsg.equals("login_again"))
				return null;
			return new BufferedInputStream( conn.getInputStream() );
		} catch (MalformedURLException e) {
			LogTool.Log(Log.ERROR, TAG,
					"getConnInfo MalformedURLException " + e.toString());
		} catch (IOException e) {
			LogTool.Log(Log.ERROR, TAG,
					"getConnInfo IOException " + e.toString());
		}
		return null;
	}

	/**
	 * 结束vpn服务
	 * @param context 保留【必须】
	 */
	public void stopService(final Context context){
		// Records the logout before the service is told to stop.
		isExitFlag = true;
		// The service's handler, when present, gets VPN_SERVICE_CONNECT_EXIT (2002) before the
		// stop request.
		if (SSLVPNService.mHandler != null) {
			SSLVPNService.mHandler.sendEmptyMessage(VPN_SERVICE_CONNECT_EXIT);
		}
		Intent intent_service = new Intent(context, SSLVPNService.class);
		intent_service.setAction("com.example.sslvpn_android_client.SSLVPNService");
		context.stopService(intent_service);
		// The server-side logout runs on its own thread, so the caller returns at once.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// With no cookies there was no server login, so no logout request is sent.
					if (cookies == null) 
						return;
					FakeX509TrustManager.allowAllSSL();
			        // Built from the resolved IP and port rather than from host.
			        String urlStr = "https://" + IP +":" + port;
			        URL url = new URL(urlStr + "/sslvpn/SSLVPN_IP_EXIT");
			        HttpURLConnection  conn = (HttpURLConnection) url.openConnection();
			        conn.setConnectTimeout(5*1000);
			        conn.setReadTimeout(5*1000);
			        conn.setRequestProperty("Cookie", cookies);
			        // Calling getResponseMessage sends the GET; the answer is only logged.
			        LogTool.Log(Log.INFO, TAG, "sendExitMsg() statusMsg" +conn.getResponseMessage());
			        conn.disconnect();
				} catch (Exception e) {
					LogTool.printStackTrace(e);
				}
			}
		}).start();
	}
	/**
	 * 添加Handler
	 * @param handler 保存返回结果的Handler【必须】
	 * @return 是否添加成功
	 */
	public boolean addHandler(Handler handler){
		// Returns false for null or for a Handler already registered, since Set.add reports a
		// duplicate as false.
		if(handler == null){
			return false;
		}
		return mHandlerSet.add(handler);
	}
	/**
	 * 添加BroadcastReceiver
	 * @param action 保留
	 * @return
	 */
	public boolean addBroadcastReceiver(String action){
		// Returns false for null or for an action already registered.
		if(action == null){
			return false;
		}
		return locationBroadcastReceiverSet.add(action);
	}
	/**
	 * 移除Handler
	 * @param handler 保存返回结果的Handler【必须】
	 * @return boolean 是否移除成功
	 */
	public boolean removeHandler(Handler handler){
		if(handler == null){
			return false;
		}
		return mHandlerSet.remove(handler);
	}
	/**
	 * 移除BroadcastReceiver
	 * @param action 保留
	 * @return
	 */
	public boolean removeBroadcastReceiver(String action){
		if(action == null){
			return false;
		}
		return locationBroadcastReceiverSet.remove(action);
	}

	/**
	 * Parses the reply JSON and delivers it to every Handler and broadcast action. If parsing
	 * fails, the exception is only printed and nothing is delivered.
	 */
	void sendMessage(Context context,Message msg){
		try{
			JSONObject jsonObj = new JSONObject((String) msg.obj);
			int result = jsonObj.getInt("result"); //返回结果参数
			int type = jsonObj.getInt("type");
			// In legacy mode a successful account login starts the VPN service at once, before any
			// callback.
			if(flagOldApi && type == REPLY_ACCOUNT_PASSWORD_AUTHENTICATION && result == AUTHENTICATION_SUCCESS){
				startVPNService(context);
			}
			for(Handler handler :mHandlerSet){//回调Handler
				// Legacy callers get only failures, as empty messages whose what is the code; the
				// stored errorCode replaces result when set. For example, in legacy mode
				// AUTH_FAILED is stored as 2003, so handlers receive 2003. Successes produce no
				// message at all.
				if(flagOldApi){//兼容旧的API
					if (AUTHENTICATION_SUCCESS != result){
						if(getErrorCode() != VPN_SERVICE_NO_ERROR){
							result = getErrorCode();							
						}
						handler.sendEmptyMessage(result);
					}
				}else{
					// Message.obtain(msg) gives each Handler its own copy carrying the same JSON,
					// because one Message instance cannot sit in several queues.
					handler.sendMessage(Message.obtain(msg));
				}
				
			}
			for(String action:locationBroadcastReceiverSet){//发送广播
				Intent intent = new Intent(action);
				if(flagOldApi){//兼容旧的API
					if (AUTHENTICATION_SUCCESS != result){
						if(getErrorCode() != VPN_SERVICE_NO_ERROR){
							result = getErrorCode();							
						}
						// Legacy broadcasts carry the same possibly substituted code, as a decimal
						// string.
						intent.putExtra(MESSAGE_CODE, result+"");
						context.sendBroadcast(intent);
					}
				}else{
					// New-API broadcasts carry the reply re-serialised from the parsed JSON.
					intent.putExtra(MESSAGE_CODE,new JSONObject((String) msg.obj).toString());
					context.sendBroadcast(intent);
				}
				
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		
	}
	public List<Res_IP> getRes_IPs() {
		return res_IPs;
	}
	void setRes_IPs(List<Res_IP> res_IPs) {
		this.res_IPs = res_IPs;
	}
	public List<Res_ShortCut> getRes_ShortCuts() {
		return res_ShortCuts;
	}
	void setRes_ShortCuts(List<Res_ShortCut> res_ShortCuts) {
		this.res_ShortCuts = res_ShortCuts;
	}
	public List<Res_Web> getRes_Webs() {
		return res_Webs;
	}
	void setRes_Webs(List<Res_Web> res_Webs) {
		this.res_Webs = res_Webs;
	}
	public String getResourceInfo() {
		return resourceInfo;
	}
	public void setResourceInfo(String resourceInfo) {
		this.resourceInfo = resourceInfo;
	}
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * In legacy mode AUTH_FAILED (40) and PARAMETER_INVALID (50) are stored as
	 * VPN_SERVICE_CONNECT_CLOSED (2003), and NETWORK_CONNECTION_ERROR (91) as
	 * VPN_SERVICE_CONNECT_IOERROR (2004). Every other code is stored unchanged.
	 */
	public void setErrorCode(int errorCode) {
		if(flagOldApi){//兼容旧的API
			if(errorCode == AUTH_FAILED || errorCode == PARAMETER_INVALID){
				errorCode = VPN_SERVICE_CONNECT_CLOSED;
			}else if(errorCode == NETWORK_CONNECTION_ERROR){
				errorCode = VPN_SERVICE_CONNECT_IOERROR;
			}
		}
		this.errorCode = errorCode;
	}
	public String getCookie() {
		return cookies;
	}
	/**
	 * Writes the static cookie string shared by all flows and by stopService.
	 */
	void setCookie(String cookie) {
		this.cookies = cookie;
	}
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * 使用账户密码进行认证（仅做兼容）
	 * @param context
	 * @param IP
	 * @param port
	 * @param name
	 * @param password
	 */
	public void startServiceByLocal(Context context, String IP,int port, String name, String password) {
		LogTool.Log(Log.INFO, TAG, "startServiceByLocal");
		// Switches the instance to legacy mode, which nothing in this class turns off again, then
		// runs the normal account login.
		flagOldApi = true;
		authWithAccount(context, IP, port, name, password);
	}

	/**
	 * 用于测试是否需要踢人  （仅做兼容）
	 * @param context
	 */
	public void kickUser(Context context){
		LogTool.Log(Log.INFO, TAG, "kickUser");
		// Switches to legacy mode, then repeats the login through the kick endpoint.
		flagOldApi = true;
		kickOutCurrentUser(context);
		
	}

	
	/**
	 * 获取连接服务器超时时间
	 * @return 获取成功到类型为int的超时时间（单位ms），默认为30000ms
	 */
	public int getTimeOut(){
		return CONN_TIMEOUT_COUNT;
	}
	
	/**
	 * 设置连接服务器超时时间
	 * @param time 设置超时时间（单位ms），只能为正数
	 * @return true设置成功 false设置失败
	 */
	public Boolean setTimeOut(int time){
		// Zero or negative values are refused. An accepted value is static and applies to
		// connections opened later; the login request uses four times it.
		if( time <=0 ){
			LogTool.Log(Log.INFO, TAG, "setTimeOut(),Time must be positive number!");
			return false;
		}else{
			CONN_TIMEOUT_COUNT = time;
			LogTool.Log(Log.INFO, TAG, "setTimeOut(),Time = "+ time + "ms");
			return true;
		}
	}
	
	/**
	 * 获取客户端UDP静态端口号
	 * @return 获取默认端口号 int类型 默认为0
	 */
	public int getUdpPortDefault(){
		return PORT_DEFAULT;
	}
	
	/**
	 * 获取客户端UDP备用端口号
	 * @return 获取备用端口号 int类型 默认为0
	 */
	public int getUdpPortSpare(){
		return PORT_SPARE;
	}
	
	/**
	 * 设置客户端UDP静态端口号
	 * @param portNumber   端口号取值范围为0~65535，默认端口为0
	 * @return true设置成功 false设置失败
	 */
	public Boolean setUdpPortDefault(int portNumber){
		// Accepts 0 through 65535 inclusive and only stores the value.
		if(portNumber >= 0  && portNumber <= 65535){
			PORT_DEFAULT = portNumber;
			return true;
		}else{
			LogTool.Log(Log.INFO, TAG, "setUdpPortDefault(),port number is illegal!");
			return false;
		}
		
	}
	
	/**
	 * 设置客户端UDP备用端口号
	 * @param portNumber   端口号取值范围为0~65535，默认端口为0
	 * @return true设置成功 false设置失败
	 */
	public Boolean setUdpPortSpare(int portNumber){
		// Same range rule as setUdpPortDefault, applied to the spare port.
		if(portNumber >= 0  && portNumber <= 65535){
			PORT_SPARE = portNumber;
			return true;
		}else{
			LogTool.Log(Log.INFO, TAG, "setUdpPortSpare(),port number is illegal!");
			return false;
		}
	
		
	}
}
