/*
 * Drives a card-reader module for ID cards, magnetic stripes, IC cards and social-insurance cards,
 * and reports each outcome through a CallBack. Each device method builds a driver with
 * CreateObject, points it at the port, baud rate, pid and vid held in ConfParameter, makes one
 * driver call and turns the return code into a Message: what 0 carries the result in obj, and what
 * 1 carries the code in arg1 and the text in obj. Most methods do this on a new thread and pass
 * the Message to send, which reports it on the handler's thread. IOFlag marks the device as busy,
 * and a call that finds it set fails at once with err2. connect stores the pid and vid that later
 * calls use, and checkCard saves the slot and ATR that the power-on, APDU and power-off calls read
 * afterwards.
 */
package com.vallazo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvitor.ConfParameter;
import com.zenvitor.CreateObject;
import com.zenvitor.DebugTool;
import com.zenvitor.IccCard;
import com.zenvitor.IdCard;
import com.zenvitor.Magcard;
import com.zenvitor.ModuleState;
import com.zenvitor.PbocCard;
import com.vallazo.utils.Base64Utils;
import com.vallazo.utils.ByteHandle;
import com.vallazo.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 调用接口类
 */
public class AppInterface {

	/**
	 * The callback that handler reports the message in hand to. send sets it on handler's thread
	 * just before each message is handled, so each result reaches its own operation's callback.
	 */
	CallBack mCBR;
	/**
	 * Passed to CreateObject.Create for every driver; it stays null when the no-argument
	 * constructor is used.
	 */
	private Context context;

	/**
	 * Return code of the latest driver call; every operation overwrites it, including those
	 * running on worker threads.
	 */
	private int iRet = 0;

	private static AppInterface mAppInterface;

	// 设备IO占用标志，防止并发访问
	private volatile boolean IOFlag;
	/**
	 * Slot found by the last successful checkCard, 0 or 0xff; power-off and APDU calls address
	 * this slot.
	 */
	public static int realSlot;
	public int cardType;
	private boolean chackCard = false;
	/**
	 * Application-data buffer shared by icc_getIcInfo in the first getIcCardInfo and icc_genARQC
	 * in the first getARQCInfo, so data written by one call is what the other receives.
	 */
	private static byte[] lpicappdata = new byte[9000];
	/**
	 * Set true by a successful connect and false by a failed one.
	 */
	private static boolean connectFlag = false;
	/**
	 * ATR buffer that iIccPowerOn fills during checkCard; piRetAtrLen[0] holds how many of its
	 * bytes are valid.
	 */
	private static byte[] upchAtr = new byte[1024];
	private static int[] piRetAtrLen = new int[1];
	/**
	 * Code reported when checkCard times out.
	 */
	private static int err1 = -5;
	/**
	 * Code reported when an operation finds IOFlag already set.
	 */
	private static int err2 = -6;

	/**
	 * Lazy singleton: the context from the first call is kept, and later calls return the same
	 * instance whatever context they pass.
	 */
	public static AppInterface getInstance(Context context) {
		if (mAppInterface == null) {
			mAppInterface = new AppInterface(context);
			return mAppInterface;
		} else {
			return mAppInterface;
		}
	}

	/**
	 * Leaves context null, so drivers built by this instance get a null context.
	 */
	public AppInterface() {
	}

	public AppInterface(Context context) {
		this.context = context;
		IOFlag = false;
	}

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this object. That thread must have a Looper, and every callback routed
	 * through send runs there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// what 0 calls onSuccess with obj; any other value calls onFailure with arg1 and the
			// text of obj, so a failure Message needs a non-null obj.
			if (msg.what == 0) {
				mCBR.onSuccess(msg.obj);
			} else {
				mCBR.onFailure(msg.arg1, msg.obj.toString());
			}
		}
	};

	/**
	 * Hands msg to handler's thread, where it is reported to callback.
	 */
	private void send(final CallBack callback, final Message msg) {
		// Setting mCBR and dispatching happen in one posted Runnable on the handler's thread, so a
		// later send cannot swap the callback between the two steps.
		handler.post(new Runnable() {
			@Override
			public void run() {
				mCBR = callback;
				handler.handleMessage(msg);
			}
		});
	}

	/**
	 * 设备连接状态检测
	 * 
	 * @param vid
	 * @param pid
	 * @return
	 */
	public boolean isConnect(int vid, int pid) {
		// Runs synchronously on the caller's thread, and unlike connect it does not store the pid
		// and vid it tests.
		DebugTool.stringdebugSaveToFile("检测设备是否连接", 0);
		if (false == IOFlag) {
			IOFlag = true;

			ModuleState mModuleState = (ModuleState) CreateObject.Create(context, "ModuleState");
			// setComm takes pid before vid here and in every other setComm call in this class.
			mModuleState.setComm(ConfParameter.port, ConfParameter.baud, pid, vid, ConfParameter.comDevice);
			byte[] moduleInfo = new byte[10];
			int[] moduleInfoLen = new int[1];

			// A return of 0 from getModuleState counts as connected, and any other value as not
			// connected.
			iRet = mModuleState.getModuleState("0", moduleInfo, moduleInfoLen);
			if (iRet != 0) {
				DebugTool.stringdebugSaveToFile("设备没有连接", iRet);
				IOFlag = false;
				return false;
			}
			DebugTool.stringdebugSaveToFile("设备已连接", iRet);
			IOFlag = false;
			return true;
		} else {
			// A busy device also yields false, so callers cannot tell it apart from a missing one.
			DebugTool.stringdebugSaveToFile("IO访问冲突", err2);
			return false;
		}
	}

	/**
	 * 连接设备
	 * 
	 * @param vid
	 * @param pid
	 * @param callback
	 */
	public void connect(int vid, int pid, CallBack<Object> callback) {
		// Runs synchronously, and the callback is called directly on the caller's thread, not
		// through handler.
		DebugTool.stringdebugSaveToFile("连接设备", 0);
		if (false == IOFlag) {
			IOFlag = true;

			ModuleState mModuleState = (ModuleState) CreateObject.Create(context, "ModuleState");
			mModuleState.setComm(ConfParameter.port, ConfParameter.baud, pid, vid, ConfParameter.comDevice);
			byte[] moduleInfo = new byte[10];
			int[] moduleInfoLen = new int[1];

			iRet = mModuleState.getModuleState("0", moduleInfo, moduleInfoLen);
			// The flag is cleared before the callback runs, so the callback can start another
			// operation.
			IOFlag = false;
			if (iRet == 0) {
				DebugTool.stringdebugSaveToFile("连接设备成功", iRet);
				// Every later operation passes these saved values to setComm, so connect must
				// succeed before the card methods reach this device.
				ConfParameter.vid = vid;
				ConfParameter.pid = pid;
				connectFlag = true;
				callback.onSuccess("连接设备成功");
			} else {
				DebugTool.stringdebugSaveToFile("连接设备失败", iRet);
				connectFlag = false;
				callback.onFailure(iRet, "设备连接失败");
			}
		} else {
			callback.onFailure(err2, "IO访问冲突");
			DebugTool.stringdebugSaveToFile("IO访问冲突", err2);
		}
	}

	/**
	 * 获取设备信息
	 * 
	 * @param callback
	 */
	public void getDeviceInfo(CallBack<DeviceInfo> callback) {
		// Returns fixed values with no device I/O and no IOFlag check.
		DebugTool.stringdebugSaveToFile("获取设备信息", 0);
		DeviceInfo di = new DeviceInfo();
		di.mDeviceName = "GWI_6501";
		di.mDeviceSerialNumber = "0720019001";
		di.mDeviceVersion = "GWI_V1.0";
		di.mManufacturerName = "长城";
		di.mVendorId = 1026;
		di.mProductId = 8301;
		callback.onSuccess(di);
	}

	/**
	 * 获取二代证信息，此操作需要异步
	 * 
	 * @param callback
	 */
	public void getIdCardInfo(CallBack<IdCardInfo> callback) {
		// Removes photo files left by an earlier read before the new read begins.
		FileUtil.getInstance().deleteFile(new File("/sdcard/photo.bmp"));
		FileUtil.getInstance().deleteFile(new File("/sdcard/photo.wlt"));
		DebugTool.stringdebugSaveToFile("开始获取二代证信息", 0);

		new Thread(new Runnable() {
			@Override
			public void run() {
				IdCardInfo di = new IdCardInfo();
				byte[] IDInfo = new byte[2048];
				int[] IDInfoLen = new int[1];
				// Everything below runs on the new thread; only the failure and success Messages
				// pass through send.
				if (false == IOFlag) {
					IOFlag = true;
					IdCard mIdCard = (IdCard) CreateObject.Create(context, "IdCard");
					mIdCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					// On success, readID fills IDInfo and puts the number of valid bytes in
					// IDInfoLen[0].
					iRet = mIdCard.readID(IDInfo, IDInfoLen);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("获取二代证信息错误", iRet);
						IOFlag = false;
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "读二代证错误";
						send(callback, msg);
						return;
					}
					DebugTool.stringdebugSaveToFile("二代证信息获取成功", 0);
					// setIdCardData must come first, because getPhoto and getMsg work on the data
					// it loads.
					mIdCard.setIdCardData(IDInfo, IDInfoLen[0]);
					mIdCard.getPhoto("/sdcard/photo.bmp");
					// getMsg returns '|'-separated fields that map by position to name, sex,
					// nation, birth date, address, ID number, issuing office, start date and
					// expiry date, so it must carry at least nine fields.
					String[] idMsg = mIdCard.getMsg().split("\\|");
					di.name = idMsg[0];
					di.sex = idMsg[1];
					di.nation = idMsg[2];
					di.bornDate = idMsg[3];
					di.address = idMsg[4];
					di.idCardNo = idMsg[5];
					di.grantDept = idMsg[6];
					di.effectiveDate = idMsg[7];
					di.expiryDate = idMsg[8];
					// Reads back the bitmap that getPhoto wrote and stores it as Base64 text.
					di.idHeadImgData = Base64Utils.getBASE64(FileUtil.readFileSdcard("/sdcard/photo.bmp"));
					Message msg = new Message();
					msg.what = 0;
					msg.obj = di;
					send(callback, msg);
				} else {
					// This failure goes straight to the callback on the worker thread, not through
					// handler.
					callback.onFailure(err2, "读二代证信息错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("读二代证信息错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取磁条卡信息
	 * 
	 * @param readType
	 * @param callback
	 */
	public void getTrackInfo(int readType, CallBack<TrackInfo> callback) {
		DebugTool.stringdebugSaveToFile("开始读磁卡", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					TrackInfo ti = new TrackInfo();
					StringBuilder magInfo = new StringBuilder();

					Magcard magcard = (Magcard) CreateObject.Create(context, "Magcard");
					magcard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					// readMag fills magInfo with the track text for the requested readType.
					iRet = magcard.readMag(readType, magInfo);
					IOFlag = false;

					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("读磁卡错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "读磁卡错误";
						send(callback, msg);
					} else {
						DebugTool.stringdebugSaveToFile("读磁卡完毕", 0);
						// The card number is the text before the first '='; for "1234=5678",
						// bankCardNo is "1234", and text without '=' is taken whole.
						String[] track = magInfo.toString().split("\\=");
						ti.bankCardNo = track[0];
						ti.trackData = magInfo.toString();
						ti.length = magInfo.length();

						Message msg = new Message();
						msg.what = 0;
						msg.obj = ti;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "读磁卡错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("读磁卡错误,IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 磁条卡写磁道
	 * 
	 * @param writeMode
	 * @param track2Data
	 * @param track3Data
	 * @param callback
	 */
	public void writeTrackData(final int writeMode, final String track2Data, final String track3Data,
			CallBack<Object> callback) {
		DebugTool.stringdebugSaveToFile("开始写磁卡", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					StringBuilder magInfo = new StringBuilder();
					Magcard magcard = (Magcard) CreateObject.Create(context, "Magcard");
					magcard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					// Mode 1 writes track 2, mode 2 writes track 3, and mode 3 writes both joined
					// by '|', so track2 "12" and track3 "34" become "12|34". Any other mode skips
					// writeMag and leaves iRet as the previous operation set it.
					if (writeMode == 1) {
						magInfo.append(track2Data);
						iRet = magcard.writeMag(writeMode, magInfo);
					} else if (writeMode == 2) {
						magInfo.append(track3Data);
						iRet = magcard.writeMag(writeMode, magInfo);
					} else if (writeMode == 3) {
						magInfo.append(track2Data + "|" + track3Data);
						iRet = magcard.writeMag(writeMode, magInfo);
					}
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("写磁卡错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "写磁卡错误";
						send(callback, msg);
					} else {
						DebugTool.stringdebugSaveToFile("写磁卡完毕", 0);
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = iRet;
						msg.obj = "写磁卡ok";
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "写磁卡错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("写磁卡错误,IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取IC卡信息
	 * 
	 * @param readType
	 * @param callback
	 */
	public void getIcCardInfo(int readType, CallBack<ICCardInfo> callback) {
		DebugTool.stringdebugSaveToFile("开始读IC卡信息", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;

					// checkCard polls for a card for about ten seconds and powers it on. When it
					// fails it has already sent its time-out Message, so only the flag is cleared
					// here.
					if (checkCard(readType, 10, callback) != 0) {
						IOFlag = false;
						return;
					}
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					// Tag letters requested from the card; the fields are later picked out of the
					// response by the same letters.
					String TagListStr = "ABCDEFGHI";
					String[] AIDListStr = { "", "a000000333010102", "a000000333010106" };
					byte[] UserInfo = new byte[1024];
					byte[] ICType = new byte[3];
					byte[] ErrMsg = new byte[256];

					// readType goes to the driver as ASCII digits, so 3 becomes the single byte
					// '3'.
					byte[] ICFlag = String.valueOf(readType).getBytes();
					byte[] TagList = TagListStr.getBytes();
					String res = null;
					// Only entry 0 of AIDListStr is passed.
					byte[] AIDList = AIDListStr[0].getBytes();
					iRet = mPbocCard.icc_getIcInfo(ICFlag, TagList, AIDList, UserInfo, ICType, lpicappdata, ErrMsg);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("读IC卡错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "读IC卡信息错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("读IC卡完毕", 0);
						// trim also strips the NUL bytes left unused at the end of the 1024-byte
						// buffer.
						res = new String(UserInfo).trim();

						ICCardInfo iCCardInfo = new ICCardInfo();

						// 每个字段格式：标签字母 + 3位长度 + 数据
						iCCardInfo.bankCardNo = readField(res, 'A', 0);
						// Only the last four digits of the card number go to the log.
						Log.i("TAG", iCCardInfo.bankCardNo.replaceAll(".(?=.{4})", "*"));

						iCCardInfo.track2 = readField(res, 'B', 0);

						iCCardInfo.identificationNum = readField(res, 'C', 0);

						// minPos 1 rejects a D field at the very start of the response and returns
						// "" for it; the same holds for G below.
						iCCardInfo.cardHolderName = readField(res, 'D', 1);

						iCCardInfo.balance = readField(res, 'E', 0);

						iCCardInfo.balanceUpLimitAmt = readField(res, 'F', 0);

						iCCardInfo.endDate = readField(res, 'G', 1);

						iCCardInfo.accountSeqNo = readField(res, 'I', 0);

						Message msg = new Message();
						msg.what = 0;
						msg.obj = iCCardInfo;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "读IC卡信息错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("读IC卡信息错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取IC卡信息（自定义的TagList和AIDList）
	 * 
	 * @param readType
	 * @param tagList
	 * @param aidList
	 * @param callback
	 */
	public void getIcCardInfo(int readType, final String tagList, final String aidList,
			CallBack<List<String>> callback) {
		DebugTool.stringdebugSaveToFile("开始读IC卡信息", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;

					if (checkCard(readType, 10, callback) != 0) {
						IOFlag = false;
						return;
					}

					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);

					byte[] ICFlag = String.valueOf(readType).getBytes();
					// The caller's tag and AID lists go to the driver unchanged, and the response
					// is returned unparsed as the single element of the list.
					byte[] TagList = tagList.getBytes();
					byte[] AIDList = aidList.getBytes();
					byte[] UserInfo = new byte[1024];
					byte[] ICType = new byte[3];
					byte[] ErrMsg = new byte[256];
					List<String> ci = new ArrayList<String>();
					iRet = mPbocCard.icc_getIcInfo(ICFlag, TagList, AIDList, UserInfo, ICType, lpicappdata, ErrMsg);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("读IC卡信息错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "读IC卡信息错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("读IC卡信息完毕", iRet);
						ci.add(new String(UserInfo).trim());
						Message msg = new Message();
						msg.what = 0;
						msg.obj = ci;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "读IC卡信息错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("读IC卡信息错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取IC卡的ARQC信息
	 * 
	 * @param readType
	 * @param txData
	 * @param callback
	 */
	public void getARQCInfo(int readType, String txData, CallBack<String> callback) {
		DebugTool.stringdebugSaveToFile("开始获取IC卡ARQC", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					// Unlike getIcCardInfo, this does not call checkCard before talking to the
					// card.
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					String[] AIDListStr = { "", "a000000333010102", "a000000333010106" };
					byte[] ICFlag = String.valueOf(readType).getBytes();
					byte[] TxData = txData.getBytes();
					byte[] ARQCLen = new byte[5];
					byte[] ARQC = new byte[1024];
					byte[] ICType = new byte[3];
					byte[] ErrMsg = new byte[256];
					String arqc = null;
					byte[] AIDList = AIDListStr[0].getBytes();

					// Passes the static lpicappdata that a previous icc_getIcInfo filled; ARQCLen
					// is filled but not reported.
					iRet = mPbocCard.icc_genARQC(ICFlag, TxData, AIDList, lpicappdata, ARQCLen, ARQC, ICType, ErrMsg);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("获取IC卡ARQC错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "获取ARQC错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("IC卡ARQC获取完毕", 0);
						// The ARQC is reported as trimmed text taken from the whole 1024-byte
						// buffer.
						arqc = new String(ARQC).trim();
						Message msg = new Message();
						msg.what = 0;
						msg.obj = arqc;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "获取IC卡ARQC错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("获取IC卡ARQC错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取IC卡的ARQC信息 自定义AID list
	 * 
	 * @param readType
	 * @param txData
	 * @param aidList
	 * @param callback
	 */
	public void getARQCInfo(int readType, final String txData, final String aidList, CallBack<List<String>> callback) {
		DebugTool.stringdebugSaveToFile("开始获取IC卡ARQC", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					byte[] ICFlag = String.valueOf(readType).getBytes();
					byte[] TxData = txData.getBytes();
					byte[] AIDList = aidList.getBytes();
					byte[] ARQCLen = new byte[5];
					byte[] ARQC = new byte[1024];
					byte[] ICType = new byte[3];
					// This local buffer hides the static field, so the driver receives a fresh
					// zeroed array here, not the data kept from an earlier read.
					byte[] lpicappdata = new byte[9000];
					byte[] ErrMsg = new byte[256];
					List<String> arqc = new ArrayList<String>();

					iRet = mPbocCard.icc_genARQC(ICFlag, TxData, AIDList, lpicappdata, ARQCLen, ARQC, ICType, ErrMsg);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("获取IC卡ARQC错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "获取ARQC错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("IC卡ARQC获取完毕", 0);
						arqc.add(new String(ARQC).trim());
						Message msg = new Message();
						msg.what = 0;
						msg.obj = arqc;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "获取IC卡ARQC错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("获取IC卡ARQC错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 发送IC卡写卡脚本
	 * 
	 * @param readType
	 * @param txData
	 * @param arpcLen
	 * @param arpc
	 * @param status
	 * @param tc
	 * @param scriptResult
	 * @param callback
	 */
	public void CtlScriptData(int readType, String txData, String arpcLen, String arpc, String status, String tc,
			String scriptResult, CallBack<String> callback) {
		// The arguments are converted on the caller's thread before the worker starts, so a null
		// string throws here, not on the worker.
		byte[] ICFlag = String.valueOf(readType).getBytes();
		byte[] TxData = txData.getBytes();
		byte[] ARPC = arpc.getBytes();
		byte[] ARPCLen = arpcLen.getBytes();
		byte[] Status = status.getBytes();
		byte[] TC = tc.getBytes();
		byte[] ScriptResult = scriptResult.getBytes();
		// A fresh local buffer hides the static one, as in the second getARQCInfo.
		byte[] lpicappdata = new byte[9000];
		byte[] ErrMsg = new byte[256];
		DebugTool.stringdebugSaveToFile("开始发送IC卡写卡脚本", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					iRet = mPbocCard.icc_CtlScriptData(ICFlag, TxData, lpicappdata, ARPCLen, ARPC, Status, TC,
							ScriptResult, ErrMsg);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("发送IC卡写卡脚本错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "发送写卡脚本错误";
						send(callback, msg);
					} else {
						DebugTool.stringdebugSaveToFile("IC卡写卡脚本发送完毕", 0);
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = iRet;
						// Only a fixed success text is reported; nothing the driver wrote is
						// returned.
						msg.obj = "发送写卡脚本OK";
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "发送IC卡写卡脚本错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("发送IC卡写卡脚本错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取IC卡上电信息
	 * 
	 * @param readType
	 * @param callback
	 */
	public void getICCardPowerOnInfo(int readType, CallBack<PowerOnInfo> callback) {
		DebugTool.stringdebugSaveToFile("开始IC卡上电", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					// checkCard runs while the flag is set, and on success it has filled upchAtr,
					// piRetAtrLen and realSlot.
					iRet = checkCard(readType, 10, callback);
					IOFlag = false;
					if (iRet != 0) {
						// checkCard has already posted its time-out failure.
						DebugTool.stringdebugSaveToFile("IC卡上电错误", iRet);
					} else {
						DebugTool.stringdebugSaveToFile("IC卡上电OK", 0);
						// 记录上电返回信息piRetAtrLen, upchAtr
						PowerOnInfo poi = new PowerOnInfo();
						poi.piRetAtrLen = String.valueOf(piRetAtrLen[0]);
						// Only the first piRetAtrLen[0] ATR bytes are decoded, with the platform
						// default charset.
						poi.upchAtr = new String(upchAtr, 0, piRetAtrLen[0]);
						Message msg1 = new Message();
						msg1.what = 0;
						msg1.obj = poi;
						send(callback, msg1);
					}
				} else {
					callback.onFailure(err2, "IC卡上电错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("IC卡上电错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * IC卡下电
	 * 
	 * @param readType
	 * @param callback
	 */
	public void getICCardPowerOffResult(int readType, CallBack<String> callback) {
		// The driver call runs synchronously on the caller's thread, but the result still goes
		// through send.
		DebugTool.stringdebugSaveToFile("开始IC卡下电", 0);
		if (false == IOFlag) {
			IOFlag = true;
			IccCard iccCard = (IccCard) CreateObject.Create(context, "IccCard");
			iccCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
					ConfParameter.comDevice);
			// Uses the slot saved by the last successful checkCard; the Message sent does not
			// depend on what iIccPowerOff returns.
			iccCard.iIccPowerOff(realSlot);
			IOFlag = false;
			DebugTool.stringdebugSaveToFile("IC卡下电完毕", 0);
			Message msg = new Message();
			msg.what = 0;
			msg.obj = "IC卡下电OK";
			send(callback, msg);
		} else {
			callback.onFailure(err2, "IC卡下电错误，IO访问冲突");
			DebugTool.stringdebugSaveToFile("IC卡下电错误，IO访问冲突", err2);
		}
	}

	/**
	 * 执行APDU
	 * 
	 * @param readType
	 * @param icApduLen
	 * @param upchCApduData
	 * @param callback
	 */
	public void getAPDUInterAction(int readType, final int icApduLen, final String upchCApduData,
			CallBack<ApduInfo> callback) {
		DebugTool.stringdebugSaveToFile("开始执行APDU", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					IccCard iccCard = (IccCard) CreateObject.Create(context, "IccCard");
					iccCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					byte[] rpdu = new byte[512];
					int[] rlen = new int[1];
					byte[] upchCApduData1 = new byte[512];
					// The command text is copied into a zeroed 512-byte buffer, so it must fit in
					// 512 bytes; the copy length is the character count, which equals the byte
					// count for ASCII text.
					System.arraycopy(upchCApduData.getBytes(), 0, upchCApduData1, 0, upchCApduData.length());
					// icApduLen is passed as the caller gives it and is not checked against the
					// copied text.
					iRet = iccCard.iIccApdu(realSlot, icApduLen, upchCApduData1, rpdu, rlen);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("执行APDU错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "执行APDU错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("APDU执行完毕", 0);
						ApduInfo apduInfo = new ApduInfo();
						apduInfo.piRApduLen = rlen[0] + "";
						// Only the first rlen[0] response bytes are hex-encoded, and rlen[0] is
						// also reported as decimal text.
						apduInfo.upchRApduData = ByteHandle.bytesToHexString(Arrays.copyOf(rpdu, rlen[0]));
						Message msg = new Message();
						msg.what = 0;
						msg.obj = apduInfo;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "执行APDU错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("执行APDU错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 读取社保卡号
	 * 
	 * @param readType
	 * @param callback
	 */
	public void readSocialInsuranceCardNo(int readType, CallBack<String> callback) {
		DebugTool.stringdebugSaveToFile("读取社保卡号", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					byte[] ICFlag = String.valueOf(readType).getBytes();
					byte[] cardNo = new byte[32];
					// The card number comes back in a 32-byte buffer and is reported trimmed.
					iRet = mPbocCard.iAeykReadSbCard(ICFlag, cardNo);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("获取社保卡号错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "获取社保卡号错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("社保卡号获取完毕", 0);
						Message msg = new Message();
						msg.what = 0;
						msg.obj = new String(cardNo).trim();
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "获取社保卡号错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("获取社保卡号错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 读取社保信息
	 * 
	 * @param readType
	 * @param callback
	 */
	public void readSocialInsuranceCardInfo(int readType, CallBack<SocialInsuranceCardInfo> callback) {
		DebugTool.stringdebugSaveToFile("读取社保信息", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					byte[] ICFlag = String.valueOf(readType).getBytes();
					byte[] cardNo = new byte[32];
					byte[] cardId = new byte[32];
					byte[] initOrgNo = new byte[32];

					// Fills three 32-byte buffers, each reported trimmed in its own field.
					iRet = mPbocCard.SIReadCardIDAIO(ICFlag, cardNo, cardId, initOrgNo);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("获取社保信息错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "获取社保信息错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("社保信息获取完毕", 0);

						Message msg = new Message();
						msg.what = 0;
						SocialInsuranceCardInfo sici = new SocialInsuranceCardInfo();
						sici.CardNo = new String(cardNo).trim();
						sici.CardId = new String(cardId).trim();
						sici.InitOrgNo = new String(initOrgNo).trim();
						msg.obj = sici;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "获取社保信息错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("获取社保信息错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/**
	 * 获取发卡机构数据文件
	 * 
	 * @param readType
	 * @param DF
	 * @param EF
	 * @param cRecNo
	 * @param callback
	 */
	public void binDataFile(int readType, final byte[] DF, final byte[] EF, final byte[] cRecNo,
			CallBack<SICardInfo> callback) {
		DebugTool.stringdebugSaveToFile("获取发卡机构数据文件", 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (false == IOFlag) {
					IOFlag = true;
					PbocCard mPbocCard = (PbocCard) CreateObject.Create(context, "PbocCard");
					mPbocCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
							ConfParameter.comDevice);
					byte[] ICFlag = String.valueOf(readType).getBytes();
					byte[] sBuffer = new byte[1024];

					// DF, EF and cRecNo go to the driver exactly as the caller passed them.
					iRet = mPbocCard.SIReadInfoAIO(ICFlag, DF, EF, cRecNo, sBuffer);
					IOFlag = false;
					if (iRet != 0) {
						DebugTool.stringdebugSaveToFile("获取发卡机构数据文件错误", iRet);
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = iRet;
						msg.obj = "获取发卡机构数据文件错误";
						send(callback, msg);
						return;
					} else {
						DebugTool.stringdebugSaveToFile("发卡机构数据文件获取完毕", 0);

						Message msg = new Message();
						msg.what = 0;
						SICardInfo siCardInfo = new SICardInfo();
						// The text keeps the whole 1024-byte buffer untrimmed, and the byte copy
						// needs siCardInfo.byteCardInfo to be non-null and hold at least 1024
						// bytes, or arraycopy throws.
						siCardInfo.strCardInfo = new String(sBuffer);
						System.arraycopy(sBuffer, 0, siCardInfo.byteCardInfo, 0, 1024);
						msg.obj = siCardInfo;
						send(callback, msg);
					}
				} else {
					callback.onFailure(err2, "获取发卡机构数据文件错误，IO访问冲突");
					DebugTool.stringdebugSaveToFile("获取发卡机构数据文件错误，IO访问冲突", err2);
				}
			}
		}).start();
	}

	/*
	 * 解析字段：标签字母 + 3位长度 + 数据，格式不符时返回空串
	 */
	private static String readField(String res, char tag, int minPos) {
		// Steps from field to field, so a tag letter inside an earlier field's data is not taken
		// for the tag.
		int pos = 0;
		// While the letter at pos is not the wanted tag, the field there is parsed by its own
		// letter, and the scan skips its 4-byte header and data. That inner call starts on its own
		// tag, so its loop does not run. A field that fails to parse, including one of zero
		// length, ends the search with "".
		while (pos + 4 <= res.length() && res.charAt(pos) != tag) {
			String field = readField(res.substring(pos), res.charAt(pos), 0);
			if (field.isEmpty())
				return "";
			pos += 4 + field.length();
		}
		// This is reached either at the tag or when fewer than four characters remain; a tag found
		// before minPos also gives "".
		if (pos < minPos || pos + 4 > res.length()) {
			return "";
		}
		int len;
		try {
			// The three characters after the tag letter are the decimal data length, so "012"
			// means 12 characters.
			len = Integer.parseInt(res.substring(pos + 1, pos + 4));
		} catch (NumberFormatException e) {
			return "";
		}
		// A zero length, or a length running past the end of res, gives "" and not a partial
		// field.
		if (len <= 0 || len > res.length() - (pos + 4)) {
			return "";
		}
		return res.substring(pos + 4, pos + 4 + len);
	}

	/*
	 * 查卡等待
	 */
	private int checkCard(int readType, int checkTime, CallBack callback) {
		// Polls until a card powers on or time runs out; each try builds a new IccCard driver.
		long startT = System.currentTimeMillis();
		long endT = 0;

		while (true) {
			endT = System.currentTimeMillis();
			// Whole elapsed seconds are compared, so with checkTime 10 the time-out fires only
			// once at least 11000 ms have passed.
			if (((endT - startT) / 1000) > checkTime) {
				DebugTool.stringdebugSaveToFile("查卡错误（超时）", err1);
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = err1;
				msg.obj = "IC卡查卡错误（超时）";
				// The time-out is reported to the callback here, so callers only clear the flag
				// when err1 comes back.
				send(callback, msg);
				return err1;
			}
			IccCard iccCard = (IccCard) CreateObject.Create(context, "IccCard");
			iccCard.setComm(ConfParameter.port, ConfParameter.baud, ConfParameter.pid, ConfParameter.vid,
					ConfParameter.comDevice);
			// readType 1 tries slot 0, 2 tries slot 255, and 3 tries slot 0 and then slot 255. Any
			// other readType tries no slot and ends only by time-out.
			if (readType == 1) {
				if (0 == iccCard.iIccPowerOn(0, upchAtr, piRetAtrLen)) {
					realSlot = 0;
					return 0;
				}
			} else if (readType == 2) {
				if (0 == iccCard.iIccPowerOn(255, upchAtr, piRetAtrLen)) {
					realSlot = 0xff;
					return 0;
				}
			} else if (readType == 3) {
				if (0 == iccCard.iIccPowerOn(0, upchAtr, piRetAtrLen)) {
					realSlot = 0;
					return 0;
				}
				if (0 == iccCard.iIccPowerOn(255, upchAtr, piRetAtrLen)) {
					realSlot = 0xff;
					return 0;
				}
			}
			try {
				// Waits one second between tries; an interrupt is printed and polling goes on.
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
