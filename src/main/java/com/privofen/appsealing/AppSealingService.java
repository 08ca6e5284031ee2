/*
 * Runs as an Android service that watches a private report folder, shows a toast for some newly
 * written reports, and forwards every report to a remote queue through classes loaded at runtime
 * from a dex asset. onStartCommand arms the folder watcher and builds the DexClassLoader. Each
 * closed report file, plus one startup request for leftover files, puts a folder path on
 * blockingMessageQueue. A single background thread takes those paths and runs sendReport, which
 * parses, enriches, encodes and sends each file through sendSqs. A marker file's modification time
 * records how far sending got, and when the worker thread ends, serviceExitHandler stops the
 * service and the process.
 */
package com.privofen.appsealing;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.zip.ZipInputStream;

public class AppSealingService extends Service {

	// Alert types
	static final int BLOCK_ENV_ROOTING_ALERT = 3;
	/**
	 * These values double as Message.what codes for mHandler. showAlertDialog picks its text from
	 * them, and REPORT_ONLY_ALERT is filtered out before any toast is shown.
	 */
	static final int BLOCK_ENV_EMULATOR_ALERT = 2;
	static final int HACKING_DETECTION_ALERT = 1;
	static final int REPORT_ONLY_ALERT = 4;
	
	// Report types
	static final int TYPE_STARTorHACKING_REPORT = 1;
	/**
	 * getReportType returns either this or HACKING_DETECTION_ALERT (value 1, equal to
	 * TYPE_STARTorHACKING_REPORT). getSqsURL and the packet's ReportType field use the value to
	 * tell crash reports apart.
	 */
	static final int TYPE_CRASH_REPORT = 3;

	static final String BLOCK_ENV_ROOTING_ALERT_EXTENSION = "";
	static final String BLOCK_ENV_EMULATOR_ALERT_EXTENSION = "";
	static final String HACKING_REPORT_EXTENSION = "";
	static final String CRASH_TRACER_EXTENSION = "";
	static final String REPORT_ONLY_EXTENSION = "";
	/**
	 * getReportType falls back to this extension when a file name has no dot past its first
	 * character.
	 */
	static final String START_REPORT_EXTENSION = "str";
	static final String CRASH_REPORT_EXTENSION = "";

	static final int NOTIFICATION_ID_FOR_APPSEALING_SERVICE = 9058;
	static String main_pid;	
	static boolean service_started = false;
	private static final String THIS_TAG_NAME = "AppSealing_Report";
	
	/**
	 * The no-argument Handler binds to the looper of the thread constructing the service, which is
	 * the main thread. The observer thread posts here so toasts run on the UI thread, and a null
	 * message ends the process with status -1.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg == null) {
				System.exit(-1);
			}

			// 보고 전용 알림은 팝업을 띄우지 않는다.
			if (msg.what != REPORT_ONLY_ALERT) {
				showAlertDialog(msg.what, msg.obj);
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Set only when onStartCommand finishes preparing the dex. Until then sendSqs throws on first
	 * use, and sendReport counts that file as failed.
	 */
	private DexClassLoader aws_loader;
	/**
	 * Assigned in both onCreate and onStartCommand; the worker thread and the toasts read it.
	 */
	private AppSealingService context;

	/**
	 * Capacity 10: add throws IllegalStateException when ten paths are already waiting, and both
	 * callers catch that.
	 */
	private BlockingQueue<String> blockingMessageQueue = null;

	/**
	 * Returns true only after the whole stream is copied; any exception yields false. Both streams
	 * are closed either way, and each read takes at most 10239 bytes into the 10240-byte buffer.
	 */
	private boolean copyFile(File in, File out) {
		InputStream fis = null;
		OutputStream fos = null;
		try {
			fis = new FileInputStream(in);
			fos = new FileOutputStream(out);

			byte[] buf = new byte[10240];
			int i = 0;
			while ((i = fis.read(buf, 0, 10240 - 1)) > 0) {
				fos.write(buf, 0, i);
			}
			return true;
		} catch (Exception e) {

		} finally {
			try {
				if (fis != null) {
					fis.close();
				}

				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {

			}
		}
		return false;
	}

	/**
	 * Watches one folder without descending into subfolders. It reacts only to CLOSE_WRITE, so a
	 * report is read after its writer has closed it, and only while reportingFlag is false.
	 */
	private class ReportObserver extends FileObserver {
		final String basePath;

		public ReportObserver(String path) {
			super(path);
			this.basePath = path;
		}

		@Override
		public void onEvent(int event, String file) {
			if (event == FileObserver.CLOSE_WRITE && !reportingFlag) {
				int type = -1;

				File file_path = new File(String.format(
						"", basePath, file));

				if (file_path.isDirectory()
						|| file.endsWith("")
						|| file.endsWith(CRASH_TRACER_EXTENSION)) {
					return;
				}
				
				// The data is read before the folder is queued, so this local copy still serves
				// the alert if the worker sends and deletes the file first.
				String datas = readReportDataFromFile(file_path);

				String message = null;

				try {
					// A full queue is ignored here so the alert below still goes out; the file
					// stays on disk for a later pass.
					requestSendReportFolder(basePath);
				} catch (Exception e) {

				}

				message = getUserMessage(datas, file_path.getName());

				// For hacking reports a null result from getUserMessage ends the process, an empty
				// one shows nothing, and any other text is sent to mHandler.
				if (file.endsWith(HACKING_REPORT_EXTENSION)) {
					type = HACKING_DETECTION_ALERT;
					if (message == null) {
						System.exit(-1);
					}
					
					if(message.length() > 0) {
						mHandler.sendMessage(mHandler.obtainMessage(type, message));
					}					
				} else if (file.endsWith(BLOCK_ENV_EMULATOR_ALERT_EXTENSION)) {
					type = BLOCK_ENV_EMULATOR_ALERT;
					mHandler.sendMessage(mHandler.obtainMessage(type, message));
				} else if (file.endsWith(BLOCK_ENV_ROOTING_ALERT_EXTENSION)) {
					type = BLOCK_ENV_ROOTING_ALERT;
					mHandler.sendMessage(mHandler.obtainMessage(type, message));
				} else if (file.endsWith(REPORT_ONLY_EXTENSION)) {
					type = REPORT_ONLY_ALERT;
					mHandler.sendMessage(mHandler.obtainMessage(type, message));
				}
			}
		}
	}

	ReportObserver reportObserver = null;
	boolean reportingFlag = false;
	/**
	 * Its modification time is the send marker: sendReport deletes unsent any file older than it.
	 * File.lastModified gives 0 while the file does not exist, so on the first run no file is
	 * skipped.
	 */
	private File lastReportSendTimeFile = null;

	/**
	 * XORs every byte of values in place with key, so the caller's array is changed, then decodes
	 * the result with the platform charset.
	 */
	private static String byteValuesToJavaString(byte[] values, byte key) {
		for (int i = 0; i < values.length; ++i) {
			values[i] ^= key;
		}
		return new String(values);
	}

	@SuppressLint("HandlerLeak")
	Handler serviceExitHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (reportObserver != null) {
				reportObserver.stopWatching();
			}

			AppSealingService.this.stopSelf();
			System.exit(0);
		};
	};

	/**
	 * Derives sibling paths by suffix: storage_path plus _time is the marker and plus _temp holds
	 * leftovers. Files left in the folder from an earlier run are moved to the temp folder, and
	 * the temp folder is queued once so the worker sends them.
	 */
	private void createFileObserver(String storage_path) {
		File storageFolder = new File(storage_path);
		if (!storageFolder.exists()) {
			storageFolder.mkdirs();
		}
		
		lastReportSendTimeFile = new File(storage_path
				+ "_time");
		
		File tempStorageFolder = new File(storage_path
				+ "_temp");
		
		moveReportsToTempFolder(storageFolder, tempStorageFolder);
		
		if (reportObserver == null) {
			reportObserver = new ReportObserver(storage_path);
		}
		
		// Stop then start, so a repeated onStartCommand re-arms the one existing observer instead
		// of creating a second one.
		reportObserver.stopWatching();
		reportObserver.startWatching();
		
		// 이전 실행때 전송하지 못했던 파일들을 한번 보내기 위한 요청
		requestSendReportFolder(tempStorageFolder.getAbsolutePath());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Takes one folder path at a time and sends it. Any exception escaping sendReport, or an
	 * interruption, ends the loop, and the service then exits through serviceExitHandler.
	 */
	class ProbeServiceRunnable implements Runnable {
		public void run() {
			String reportFolderPath = null;

			boolean isContinue = true;
			while (isContinue) {
				try {
					reportFolderPath = blockingMessageQueue.take();
					sendReport(context, reportFolderPath);

				} catch (InterruptedException e) {
					isContinue = false;
				} catch (Exception e) {
					isContinue = false;
				}
			}
			serviceExitHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onCreate() {
		context = this;

		// The guard keeps one queue and one worker thread for each service instance.
		if (blockingMessageQueue == null) {
			blockingMessageQueue = new ArrayBlockingQueue<String>(10);

			new Thread(new ProbeServiceRunnable()).start();
		}

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = this;
		
		// A null intent skips all setup, so no observer or dex loader is created by this call.
		if (intent == null) {
			return START_NOT_STICKY;
		}
		
		try {
			File filesDir = context.getFilesDir();

			if (filesDir != null) {
				String storage_path = String.format(
						"", filesDir.getParent(),
						byteValuesToJavaString(new byte[] {}, (byte) 0x58));
				createFileObserver(storage_path);
			}
		} catch (Exception e) {

		}

		// The asset is read as a zip, and every entry's bytes are concatenated into one file in
		// the private dex directory. This happens only when that file is missing, and on any
		// failure the file is deleted so the next start extracts it again.
		String dex_name = byteValuesToJavaString(new byte[] {}, (byte) 0xf0);

		File target_dexFile = new File(getDir("dex",
				Context.MODE_PRIVATE), dex_name);

		try {
			if (!target_dexFile.exists()) {
				BufferedInputStream bis = new BufferedInputStream(
						AppSealingService.this.getAssets().open(dex_name));
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(target_dexFile));

				byte[] buf = new byte[1024];
				ZipInputStream is = new ZipInputStream(bis);
				while (is.getNextEntry() != null) {
					int len;
					while ((len = is.read(buf)) > 0) {
						bos.write(buf, 0, len);
					}
				}
				is.closeEntry();
				is.close();

				bos.close();
				bis.close();
			}

			// Optimized output goes to its own private directory. The app's class loader is the
			// parent, so classes it can load resolve through it first.
			File target_local_decompress_dir = getDir(
					"outdex", Context.MODE_PRIVATE);

			aws_loader = new DexClassLoader(target_dexFile.getAbsolutePath(),
					target_local_decompress_dir.getAbsolutePath(), null,
					getClassLoader());
		} catch (Exception e) {
			target_dexFile.delete();
		}

		return START_NOT_STICKY;
	}

	/**
	 * Regular files older than the marker are deleted unsent. The others are parsed, merged with
	 * device info, encoded, sent and deleted. Subfolders are left alone, and each send failure
	 * leaves its file in place for a later pass.
	 */
	private void sendReport(Context context, String report_storage_folder) {
		
		int type = -1;
		
		File folder = new File(report_storage_folder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		long milliseconds = lastReportSendTimeFile.lastModified();

		long lastFileModified = -1;
		long failedFileModified = Long.MAX_VALUE;
		File[] curFileList = folder.listFiles();
		if (curFileList != null) {
			for (File curFile : curFileList) {
				if (!curFile.isDirectory()) {
					// Only strictly older files are dropped. For example, with the marker at 1000,
					// files at 900 and 1000 give 900 deleted and 1000 sent again.
					if (milliseconds > curFile.lastModified()) {
						curFile.delete();
					} else {

						type = getReportType(curFile);

						String datas = readReportDataFromFile(curFile);
						if (datas == null) {
							if (!curFile.delete()) {
								Log.e(THIS_TAG_NAME,
										"failed delete report data file : "
												+ curFile.getName());
							}
							continue;
						}

						try {
							Map<String, String> reportDatas = new LinkedHashMap<String, String>();

							int dataCount = parseReportRawDatas(datas,
									reportDatas);
							if (dataCount < 0) {
								continue;
							}

							// 잡아낸 위변조에 대한 메시지 값을 <msg, 에서 빼낸 다음 put한다.
							getReportMessage(reportDatas, false);

							// 단말 정보 설정
							NativeSetDeviceInfo deviceinfos = new NativeSetDeviceInfo() {
								public void setDeviceInfo(String key, String value) {
									value = getSafeStringForJson(key, value);
									reportDatas.put(key, value);
								}
							};
							Covault.setDeviceInfos(context, deviceinfos);

							StringBuilder report = new StringBuilder();

							// Entries go out in insertion order, and the loop stops at a LAST_DATA
							// key, so anything after it is dropped. The closing LAST_DATA entry is
							// appended in every case.
							for (Map.Entry<String, String> entry : reportDatas
									.entrySet()) {
								String key = entry.getKey();
								if (key.compareTo("LAST_DATA") == 0) {
									break;
								}
								report.append(String.format(
										"", key,
										entry.getValue()));
							}
							report.append("\"LAST_DATA\":\"DONE\" }");

							// 패킷 만드는 부분
							String packet_string = encodeReportDataformat(
									type, "{ "
											+ report.toString());
							sendSqs(context, type, packet_string, reportDatas);

							// Tracks the newest time among files sent successfully in this pass.
							lastFileModified = Math.max(lastFileModified,
									curFile.lastModified());
							if (!curFile.delete()) {
								Log.e(THIS_TAG_NAME,
										"failed delete report data file : "
												+ curFile.getName());
							}
						} catch (Exception e) {
							failedFileModified = Math.min(failedFileModified, curFile.lastModified());
							continue;
						}
					}
				}
			}
		}

		// A failure overrides every success: the marker moves to the oldest failed time. Example:
		// sent at 2000 and failed at 1500 gives a marker of 1500, so the failed file is not older
		// than it and is retried, while the sent one is already deleted.
		if (failedFileModified != Long.MAX_VALUE) {
			lastFileModified = failedFileModified;
		}

		try {

			// A newly created marker keeps its creation time, the current time, unless something
			// failed. An existing marker moves to lastFileModified when any file was sent or
			// failed, and if setting the time fails it is recreated at the current time.
			if (!lastReportSendTimeFile.createNewFile() || failedFileModified != Long.MAX_VALUE) {
				if (lastFileModified != -1) {
					if (!lastReportSendTimeFile
							.setLastModified(lastFileModified)) {
						lastReportSendTimeFile.delete();
						lastReportSendTimeFile.createNewFile();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every double quote so a value cannot end its quoted field early. The three
	 * launch-time keys must parse as a long or become 0: for example, 12a becomes 0, while 345
	 * stays.
	 */
	private String getSafeStringForJson(String key, String value) {
		
		String converted = value;

		// value값중 "기호를 삭제한다.
		if(converted.contains("\"")) {
			converted = converted.replaceAll("\"", "");
		}
		
		if (key.equals("dexLoadedTimeFromLaunch")
				|| key.equals("hackingDetectedTimeFromLaunch")
				|| key.equals("crashedTimeFromLaunch")) {
			try {
				Long.parseLong(converted);
			} catch (NumberFormatException e) {
				converted = "0";
			}
		}
		
		return converted;
	}

	/**
	 * Unmasks two key strings from three asset files whose names end in the report type, then
	 * builds the client entirely by reflection through aws_loader. It then sends encodedMessage to
	 * the URL from getSqsURL, and every asset or reflection failure propagates so sendReport marks
	 * the file as failed.
	 */
	private void sendSqs(Context context, int type, String encodedMessage,
			Map<String, String> reportValues) throws IOException,
			IllegalAccessException, IllegalArgumentException,
			InvocationTargetException, ClassNotFoundException,
			InstantiationException, NoSuchMethodException, SecurityException {
		
		ByteArrayOutputStream keyMaskData = readAssetFile(context,
				byteValuesToJavaString(new byte[] {}, (byte) 0xc0) + type);
		ByteArrayOutputStream key1Data = readAssetFile(context,
				byteValuesToJavaString(new byte[] {}, (byte) 0xd8) + type);
		ByteArrayOutputStream key2Data = readAssetFile(context,
				byteValuesToJavaString(new byte[] {}, (byte) 0xf8) + type);

		String key1 = makeKey(keyMaskData, key1Data);
		String key2 = makeKey(keyMaskData, key2Data);

		keyMaskData.close();

		String sqsConstructorClassName = byteValuesToJavaString(new byte[] {}, (byte) 0xc8);
		Class<?> sqsClazz = aws_loader.loadClass(sqsConstructorClassName);
		Constructor<?> sqsCon = sqsClazz.getConstructor(String.class,
				String.class);
		Object sqsObj = sqsCon.newInstance(key1, key2);

		String credentialsConstructorName = byteValuesToJavaString(new byte[] {}, (byte) 0x8c);
		Class<?> credentialsClazz = aws_loader
				.loadClass(credentialsConstructorName);

		String clientConstructorName = byteValuesToJavaString(new byte[] {}, (byte) 0x54);
		Class<?> clientClazz = aws_loader.loadClass(clientConstructorName);

		String serviceConfConstructorName = byteValuesToJavaString(new byte[] {}, (byte) 0x38);
		Class<?> serviceConfClazz = aws_loader
				.loadClass(serviceConfConstructorName);

		Constructor<?> clientCon = clientClazz.getConstructor(
				new Class[] { serviceConfClazz });
		Object clientObj = clientCon.newInstance(new Object[] { sqsObj });

		Method getValue1Method = credentialsClazz.getMethod(
				byteValuesToJavaString(new byte[] {}, (byte) 0x98), new Class[] { String.class });

		Object obj = getValue1Method.invoke(null,
				new Object[] { byteValuesToJavaString(new byte[] {}, (byte) 0xb0) });
		Method method = clientClazz.getMethod(byteValuesToJavaString(new byte[] {}, (byte) 0xe0),
				new Class[] { credentialsClazz });
		method.invoke(clientObj, new Object[] { obj });

		Class<?> dtoClass = aws_loader
				.loadClass(byteValuesToJavaString(new byte[] {}, (byte) 0x40));
		Constructor<?> dtoCon = dtoClass.getConstructor(new Class[] {
				String.class, String.class });

		String sqsUrl = getSqsURL(type, reportValues);

		Object par = dtoCon.newInstance(new Object[] { sqsUrl, encodedMessage });

		Method sendMessage = clientClazz.getMethod(
				byteValuesToJavaString(new byte[] {}, (byte) 0x9c),
				new Class[] { dtoClass });

		sendMessage.invoke(clientObj, new Object[] { par });
	}

	/**
	 * Joins a base, a segment chosen by whether the type is a crash report, and the report's user
	 * id in lowercase. When the report lacks that key, a fixed default id is used.
	 */
	private String getSqsURL(int type, Map<String, String> reportValues) {
		String sqsUrl = byteValuesToJavaString(new byte[] {}, (byte) 0x65);
		if (type == TYPE_CRASH_REPORT) {
			sqsUrl += byteValuesToJavaString(new byte[] {}, (byte) 0xda);
		} else {
			sqsUrl += byteValuesToJavaString(new byte[] {}, (byte) 0x2c);
		}

		String user_id_key = byteValuesToJavaString(new byte[] {}, (byte) 0x6c);
		String user_id_value = byteValuesToJavaString(new byte[] {}, (byte) 0xc0);
		String user_id = reportValues.get(user_id_key);
		if (user_id == null) {
			user_id = user_id_value;
		}

		sqsUrl += user_id.toLowerCase();
		return sqsUrl;
	}

	/**
	 * Reads the whole asset into memory; available() is only the buffer's starting capacity, and
	 * reads stop at the first call returning zero or less.
	 */
	private ByteArrayOutputStream readAssetFile(Context context, String filename)
			throws IOException {
		InputStream in = context.getAssets().open(filename);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(in.available());
		byte[] buffer = new byte[10240];
		int count = 0;
		while ((count = in.read(buffer, 0, 10240 - 1)) > 0) {
			baos.write(buffer, 0, count);
		}
		in.close();
		return baos;
	}

	/**
	 * XORs bao2 with bao1 repeated cyclically; for example, a 3-byte mask over 5 bytes uses mask
	 * indexes 0, 1, 2, 0, 1. An empty mask throws ArithmeticException, and only bao2 is closed
	 * here.
	 */
	private String makeKey(ByteArrayOutputStream bao1,
			ByteArrayOutputStream bao2) throws IOException {
		byte[] bytes1 = bao1.toByteArray();
		byte[] bytes2 = bao2.toByteArray();

		for (int i = 0; i < bytes2.length; ++i) {
			bytes2[i] ^= bytes1[i % bytes1.length];
		}

		String key = new String(bytes2);
		bao2.close();
		return key;
	}

	/**
	 * @param report_format 보고서 종류<br>
	 * 1. 실행/해킹 보고서<br>
	 * 3. 크래쉬 보고서
	 * 
	 * @param input_datas 전송할 JSON 문자열
	 * 
	 * @return XOR 후 16진수로 인코딩한 패킷 문자열
	 */
	private String encodeReportDataformat(int report_format, String input_datas) {

		// Each byte of the platform-encoded text is XORed with this repeating 4-byte key and
		// written as two uppercase hex digits. For example, A (0x41) at index 0 becomes 0x42 and
		// is written 42, and Len is the hex length, twice the byte count.
		byte[] key = { 3, 5, 9, 1 };
		int key_length = key.length;
		byte[] b = input_datas.getBytes();

		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (b[i] ^ key[i % key_length]);
		}

		StringBuilder sb = new StringBuilder();
		final char[] Digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F' };
		for (int j = 0; j < b.length; ++j) {
			// The & 0x0f masks drop sign extension, so a byte such as 0xF0 still yields the digits
			// F and 0.
			sb.append(Digits[(b[j] >> 4) & 0x0f]);
			sb.append(Digits[b[j] & 0x0f]);
		}

		StringBuilder packet = new StringBuilder();
		packet.append("Data=");
		packet.append(sb.toString());
		packet.append("&Len=");
		packet.append(String.valueOf(sb.length()));
		packet.append(String.format("&ReportType=%d", report_format));
		packet.append("");
		
		return packet.toString();
	}

	/**
	 * Returns null and leaves the map unchanged when msg is absent; otherwise it stores the
	 * extracted text back under msg and returns it. Tool-detection messages become a sentence
	 * chosen by the device language for users, or just the tool name for logs. Other messages give
	 * their first part for users and their second part, if any, for logs, trimmed.
	 */
	private String getReportMessage(Map<String, String> dataMap,
			boolean isUserMessage) {
		String returnValue = null;

		String msgValue = dataMap.get("msg");
		if (msgValue != null) {
			if (msgValue.contains("ABUSING_PACKAGE/#@!/")) {
				String toolnameForLog = msgValue.split("")[1];

				if (isUserMessage) {

					String value = null;

					String language = Locale.getDefault().getLanguage();
					if (language.equalsIgnoreCase("")) {
						value = "[%s] \ud234\uc774 \uac10\uc9c0\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ud574\ub2f9 \ub3c4\uad6c\ub97c \uc0ad\uc81c \ud6c4 \uc571\uc744 \ub2e4\uc2dc \uc2e4\ud589\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.";
					} else if (language.equalsIgnoreCase("")) {
						value = "[%s] \u30c4\u30fc\u30eb\u304c\u691c\u77e5\u3055\u308c\u307e\u3057\u305f\u3002\u30c4\u30fc\u30eb\u3092\u524a\u9664\u3057\u3001\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u3092\u518d\u8d77\u52d5\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
					} else {
						value = "[%s] tool detected. Please delete the tool and re-launch the application.";
					}

					returnValue = String.format(value, toolnameForLog);
				} else {
					returnValue = toolnameForLog;
				}
			} else {
				// 위변조에 대한 message를 만들어 낸다.
				String[] strArray = msgValue.split("");
				String convertValue;

				if (isUserMessage) {
					// alert 버전은 [msg]만 잘라서 띄운다.
					convertValue = strArray[0];
				} else {
					// 로그용으로는 두 번째 부분이 있으면 그것을 사용한다.
					if (strArray.length > 1) {
						convertValue = strArray[1];
					} else {
						convertValue = strArray[0];
					}
				}

				returnValue = convertValue.trim();
			}

			dataMap.put("msg", returnValue);
		}

		return returnValue;
	}

	/**
	 * Uses the text after the last dot, or the start extension when there is no dot or only a
	 * leading one. Crash extensions map to TYPE_CRASH_REPORT and the rest to
	 * HACKING_DETECTION_ALERT; for example, a name of .x has pos 0 and counts as a start report.
	 */
	private int getReportType(File file_path) {
		int type = HACKING_DETECTION_ALERT;
		String extension = file_path.getName();
		int pos = extension.lastIndexOf(".");
		if (pos > 0) {
			extension = extension.substring(pos + 1);
		} else {
			extension = START_REPORT_EXTENSION;
		}

		if ((extension.compareTo(CRASH_TRACER_EXTENSION) == 0)
				|| (extension.compareTo(CRASH_REPORT_EXTENSION) == 0)) {
			type = TYPE_CRASH_REPORT;
		}
		return type;
	}

	/**
	 * Returns -1 for null input, otherwise the map size after parsing. Pieces with fewer than two
	 * parts are skipped, later duplicate keys overwrite earlier ones, and CrashTrace values are
	 * Base64-encoded before sanitizing.
	 */
	int parseReportRawDatas(String reports, Map<String, String> dataMap) {
		if (reports == null) {
			return -1;
		}

		String[] split_reports = reports.split("");
		for (String string : split_reports) {
			String[] key_value = string.split("");
			if (key_value.length >= 2) {
				if (key_value[0].compareTo("CrashTrace") == 0) {
					key_value[1] = Base64.encodeToString(key_value[1].getBytes(), Base64.NO_CLOSE | Base64.NO_WRAP | Base64.NO_PADDING);
				}
				key_value[1] = getSafeStringForJson(key_value[0], key_value[1]);
				
				dataMap.put(key_value[0], key_value[1]);
			}
		}

		return dataMap.size();
	}

	/**
	 * Synchronized so the observer thread and the service's thread enqueue under one lock.
	 */
	private void requestSendReportFolder(String folderPath) {
		synchronized (this) {
			if (blockingMessageQueue != null) {
				blockingMessageQueue.add(folderPath);
			}
		}
	}

	/**
	 * Decodes as UTF-8. It returns null when the file cannot be opened or is empty, because the
	 * builder is created only on the first non-empty read, and an error partway through returns
	 * the text read so far.
	 */
	private static String readReportDataFromFile(File rawfile) {

		FileInputStream fis = null;

		StringBuilder sb = null;
		try {
			fis = new FileInputStream(rawfile);

			int readlen;
			char[] buf = new char[10240];
			InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
			while ((readlen = reader.read(buf)) > 0) {
				if (sb == null) {
					sb = new StringBuilder((int) rawfile.length());
				}
				
				sb.append(buf, 0, readlen);
			}
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		if (sb == null) {
			return null;
		}

		return sb.toString();
	}
	
	/**
	 * Emulator and rooting alerts use fixed text chosen by device language, and hacking alerts
	 * show the passed string. Any other type leaves msg null, and toast failures are ignored.
	 */
	private void showAlertDialog(int alertType, Object datas) {
		String language = null;
		
		String msg = null;

		language = Locale.getDefault().getLanguage();

		// 경고 토스트를 띄운다.
		switch (alertType) {
			case BLOCK_ENV_EMULATOR_ALERT:
				if (language.equalsIgnoreCase("")) {
					msg = "\uc5d0\ubbac\ub808\uc774\ud130\uc5d0\uc11c \uc2e4\ud589\uc774 \ucc28\ub2e8\ub41c \uc571 \uc785\ub2c8\ub2e4.";
				} else if (language.equalsIgnoreCase("")) {
					msg = "\u30a8\u30df\u30e5\u30ec\u30fc\u30bf\u30fc\u3067\u306e\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u306e\u8d77\u52d5\u304c\u30d6\u30ed\u30c3\u30af\u3055\u308c\u307e\u3057\u305f\u3002";
				} else {
					msg = "Launching the app on emulator is blocked.";
				}
				break;
			case BLOCK_ENV_ROOTING_ALERT:
				if (language.equalsIgnoreCase("")) {
					msg = "\ub8e8\ud305 \ud658\uacbd\uc5d0\uc11c \uc2e4\ud589\uc774 \ucc28\ub2e8\ub41c \uc571 \uc785\ub2c8\ub2e4.";
				} else if (language.equalsIgnoreCase("")) {
					msg = "\u30eb\u30fc\u30c8\u30c7\u30d0\u30a4\u30b9\u3067\u306e\u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u306e\u8d77\u52d5\u304c\u30d6\u30ed\u30c3\u30af\u3055\u308c\u307e\u3057\u305f\u3002";
				} else {
					msg = "Launching the app on rooted device is blocked.";
				}
				break;
			case HACKING_DETECTION_ALERT:
				msg = (String)datas;
				break;				
		}
		
		try {
			Toast toast = Toast
					.makeText(context, msg, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} catch (Exception e) {
		}
	}	

	/**
	 * Returns null for missing data, otherwise the user-facing text from getReportMessage. For
	 * hacking reports that take the error-code path, a code outside the allowed set also returns
	 * null, which makes the observer end the process.
	 */
	private String getUserMessage(String datas, String fileName) {
		String ret = null;

		if (datas == null) {
			return ret;
		}

		Map<String, String> reportDatas = new HashMap<String, String>();
		int dataCount = parseReportRawDatas(datas, reportDatas);

		if (dataCount < 0) {
			return ret;
		}

		if (fileName.endsWith(HACKING_REPORT_EXTENSION)) {

			String errCode = reportDatas.get("ErrCode");
			String etcMessage  = reportDatas.get("reporter");
			etcMessage = (etcMessage == null ? "" : etcMessage);

			boolean etcExist = etcMessage.compareToIgnoreCase("") == 0;

			// 오류코드가 파싱한 데이터에 없으면 -1로 대체
			errCode = (errCode == null ? "-1" : errCode);

			// 기타부분이 존재하면
			if (etcExist) {
				int errcode_integer_value = -1;
				int majorCode = -1;

				try {
					errcode_integer_value = Integer.parseInt(errCode);
					// majorCode is the ten-thousands group; for example, 50022 / 10000 = 5. A
					// non-numeric code skips filtering and returns the message directly.
					majorCode = errcode_integer_value / 10000;
				} catch (Exception e) {
					return getReportMessage(reportDatas, true);
				}

				boolean check = false;
				// Group 2 alerts for every code except 20020 to 20022, while groups 5 and 7 alert
				// only for the listed codes. Codes in any other group never alert; for example,
				// 20021 stays silent and 70008 shows.
				switch (majorCode) {
					case 2:
						if (errcode_integer_value < 20020
								|| errcode_integer_value > 20022) {
							check = true;
						}
						break;
					case 5:
						if (errcode_integer_value == 50018
								|| errcode_integer_value == 50022
								|| errcode_integer_value == 50026
								|| errcode_integer_value == 50029
								|| errcode_integer_value == 50035
								|| errcode_integer_value == 50044) {
							check = true;
						}
						break;
					case 7:
						if (errcode_integer_value == 70007
								|| errcode_integer_value == 70008
								|| errcode_integer_value == 70022
								|| errcode_integer_value == 70034
								|| errcode_integer_value == 70035
								|| errcode_integer_value == 70051
								|| errcode_integer_value == 70052) {
							check = true;
						}
						break;
				}

				if (!check) {
					return ret;
				}
			}
		}

		ret = getReportMessage(reportDatas, true);
		return ret;
	}

	/**
	 * Walks the folder recursively, copying each file into tempDir and deleting the original only
	 * after a full copy. Directories are mirrored but never removed, and createFileObserver
	 * creates curDir first so listFiles has a folder to list.
	 */
	private void moveReportsToTempFolder(File curDir, File tempDir) {
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}

		File[] fileArray = curDir.listFiles();

		for (File file : fileArray) {
			File newFile = new File(tempDir, file.getName());
			if (file.isDirectory()) {
				moveReportsToTempFolder(file, newFile);
			} else {
				if (copyFile(file, newFile)) {
					file.delete();
				}
			}
		}
	}
}
