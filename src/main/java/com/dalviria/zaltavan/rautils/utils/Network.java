/*
 * Static HTTP helpers built on HttpURLConnection. They cover a form-encoded POST whose reply is
 * saved as a file, a GET that returns raw bytes, a form-encoded POST that returns the reply text,
 * and a multipart upload of one file with progress and cancel callbacks. createPostParameters
 * builds the urlencoded body that the download and text requests send. getResponseHeader and
 * getResponsesuggestedFilename turn the download's reply headers into a file name. Each method
 * opens its own connection and disconnects it in a finally block, so calls share no state.
 */
package com.dalviria.zaltavan.rautils.utils;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Network {

	/**
	 * Joins the Bundle entries as key=value pairs separated by &, with each key and value
	 * URL-encoded as UTF-8. For example a -> "x y" and b -> 2 gives a=x+y&b=2, in key-set order.
	 * The first flag keeps an & from coming before the first pair, and an empty Bundle gives an
	 * empty string. Values are written through toString, so a null value throws
	 * NullPointerException.
	 */
	private static String createPostParameters(Bundle params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String key: params.keySet()) {
			if (first) {
				first = false;
			} else {
				result.append("&");
			}
			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(params.get(key).toString(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Sends params as a urlencoded POST body and stores the reply body under filePath. It returns
	 * the written File, or null when an IOException occurs or the write returns null. A null
	 * filePath falls back to a download folder in external storage. The file takes the
	 * Content-Disposition filename when there is one, else a random UUID.
	 */
	public static File downloadFile(Bundle params, String downloadUrl, String filePath){
		if(params == null){
			params = new Bundle();
		}
		File result = null;
		HttpURLConnection conn = null;
		try {
			String random_name = UUID.randomUUID().toString();
			if(filePath == null){
				filePath = Environment.getExternalStorageDirectory()+ File.separator + "download";
			}
			// If a file with the fresh random name already exists in the folder, it is returned
			// and no request is made.
			if(FileManager.isFileExist(random_name,filePath)){
				result = new File(filePath + File.separator + random_name);
				return result;
			}

			URL serverUrl = new URL(downloadUrl);
			conn = (HttpURLConnection) serverUrl.openConnection();
			conn.setRequestMethod("POST");

			// With an empty Bundle no output stream is opened, so no body is written.
			if(params.keySet().size() > 0) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(createPostParameters(params));
				writer.flush();
				writer.close();
				os.close();
			}

			File dstFile;

			// Reading header fields makes the connection send the request and wait for the reply,
			// so this must come after the body is written.
			JSONObject headerFields = getResponseHeader(conn);
			String tmp_file_name = getResponsesuggestedFilename(headerFields);
			if (tmp_file_name == null )
				tmp_file_name = UUID.randomUUID().toString();
			// getName keeps only the last path part, so a suggested name such as ../x/report.pdf
			// becomes report.pdf and the file lands directly in filePath. The names . and .. are
			// cleared to empty so that the random name is used instead.
			tmp_file_name = new File(tmp_file_name).getName();
			if (tmp_file_name.equals(".") || tmp_file_name.equals(".."))
				tmp_file_name = "";

			// An empty name falls back to random_name.
			if(tmp_file_name == null || tmp_file_name.isEmpty()){
				dstFile = FileManager.write2SDFromInput(random_name, filePath, conn.getInputStream());
			}
			else{
				dstFile = FileManager.write2SDFromInput(tmp_file_name, filePath, conn.getInputStream());
			}
			if(dstFile != null){
				result = dstFile;
			}

		}
		catch(IOException ex){
			ex.printStackTrace();
		}
		finally{
			if(conn != null)
				conn.disconnect();
		}
		return result;
	}

	/**
	 * Sends a GET and reads the whole reply body into memory, returning the bytes. Any IOException
	 * gives null, including the one getInputStream throws for an error status.
	 */
	public static byte[] getByteFromURL(String url){
		HttpURLConnection connection = null;
		try {
			URL serverUrl = new URL(url);
			// Open the connection to the remote server
			connection = (HttpURLConnection) serverUrl.openConnection();
			connection.setRequestMethod("GET");
			InputStream inputstream = connection.getInputStream();
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			int bufferSize = 100;
			byte[] buffer = new byte[bufferSize];
			int bytesRead = 0;
			// read returns -1 only at end of stream. It may fill less than the 100-byte buffer, so
			// only bytesRead bytes are copied.
			while ((bytesRead = inputstream.read(buffer)) != -1) {
				bytestream.write(buffer, 0, bytesRead);
			}

			byte[] returnData = bytestream.toByteArray();

			inputstream.close();
			bytestream.close();
			return returnData;
		} catch (IOException e) {
			e.printStackTrace();
			return null;

		} finally {
			if(connection != null)
				connection.disconnect();
		}
	}


	/**
	 * Callbacks for uploadFileJSON. interupt is polled before each file chunk and each reply line,
	 * and true cancels the upload. percent_step gives the least advance, in percent, between
	 * onProgress calls. onFinish gets the HTTP code and the reply, or HTTP_OK with a small JSON
	 * message for a missing file or a cancel.
	 */
	public interface FileUploadListener{
		public void onProgress(long uploaded_bytes, double percent);
		public boolean interupt();
		public void onFinish(int code, String result);
		public double percent_step();
	}

	/**
	 * Posts data as a urlencoded body, using timeout in milliseconds for both connect and read. It
	 * returns the reply body, each line ended by a newline, only for status 200. Any other status
	 * or a caught exception returns null. data is read directly, so it must not be null.
	 */
	public static String getJson(String url, Bundle data, int timeout){
		String json = null;
		HttpURLConnection conn = null;
		try {
			URL msgUrl = new URL(url);
			conn = (HttpURLConnection) msgUrl.openConnection();
			conn.setReadTimeout(timeout);
			conn.setConnectTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");

			// This loop only logs entries whose value is null, and skips keys that contain _file.
			// It changes nothing that is sent: every entry, _file keys included, still goes into
			// the body.
			for (String key : data.keySet()) {
				if(key.contains("_file"))
					continue;
				if(data.get(key)!= null){
					String log = "key=" + key + "    val=" +data.get(key).toString();
				}
				else{
					Log.e("net_dbg@GetJson", "key=" + key + "    val=null");
				}
			}

			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(createPostParameters(data));
			writer.flush();
			writer.close();
			os.close();

			String temp = "getJson: Request " + url + "Get Response Code" +  conn.getResponseCode();


			// Only a 200 reply is read; other codes leave json null.
			if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
				InputStream inputStream = conn.getInputStream();
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine drops line terminators, so each line gets \n put back.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "utf-8"), 8);
				while ((line = reader.readLine()) != null){
					sb.append(line + "\n");
				}
				json = sb.toString();
			}

		}
		catch(UnsupportedEncodingException e){
			e.printStackTrace();
			Log.e("net_dbg@GetJson", e.toString());
		}
		catch(ProtocolException e){
			e.printStackTrace();
			Log.e("net_dbg@GetJson", e.toString());
		}
		catch(MalformedURLException e){
			e.printStackTrace();
			Log.e("net_dbg@GetJson", e.toString());
		}
		catch(IOException e){
			e.printStackTrace();
			Log.e("net_dbg@GetJson", e.toString());
		}
		finally {
			if(conn != null)
				conn.disconnect();
		}
		return json;
	}

	/**
	 * Copies reply headers into a JSONObject keyed by header name. Reading headers makes the
	 * connection send its request if it has not already. For a repeated name, put overwrites, so
	 * the last value wins. Names keep the case the server sent, and lookups by name are
	 * case-sensitive. Null is returned only when put throws JSONException.
	 */
	public static JSONObject getResponseHeader(
			final HttpURLConnection connection) {
		// Header indexes run over every header line, a repeated name included, until getHeaderField
		// gives null. Index 0 is usually the status line, whose key is null, so the null check
		// below skips it.
		try {


			JSONObject headerJSON = new JSONObject();
			for (int i = 0; connection.getHeaderField(i) != null; i++) {
				String headerKey = connection.getHeaderFieldKey(i);
				String headerValue = connection.getHeaderField(i);

				if (headerKey == null || headerKey.isEmpty() || headerValue == null) {
					continue;
				}

				headerJSON.put(headerKey, headerValue);
			}
			return headerJSON;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Takes the text after the first = in the second ;-separated part of Content-Disposition and
	 * removes double quotes. For attachment; filename="a b.txt" the second part is filename="a
	 * b.txt", which gives a b.txt. If the header is missing, getString throws JSONException, which
	 * is caught, so null is returned. Null is also returned for a null header object, or a value
	 * with no second part or no =.
	 */
	public static String getResponsesuggestedFilename(JSONObject responseHeader){
		if(responseHeader == null)
			return null;
		try {
			String contentDisposition = responseHeader.getString("Content-Disposition");
			if(contentDisposition != null){
				String[] slices = contentDisposition.split(";");
				if(slices.length > 1 && slices[1] != null){
					// The limit of 2 keeps any = inside the name itself.
					String[] name_slices = slices[1].split("=", 2);
					if(name_slices.length > 1){
						return name_slices[1].replace("\"", "");
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Posts params and the file at src_path as one multipart/form-data request, with the file in a
	 * part named upfile, and returns the server's reply parsed as JSON. A missing file or a cancel
	 * returns a result-0 JSON message and also passes it to onFinish with HTTP_OK. A failed
	 * request, an empty reply or an empty JSON object returns {result:-3}. A non-empty reply that
	 * isn't JSON returns null.
	 */
	public static JSONObject uploadFileJSON(String src_path, String url, Bundle params, FileUploadListener listener) {
		File file = new File(src_path);

		String result = null;
		final String end = "\r\n";
		final String twoHyphens = "--";
        
        /*
         * Server to upload the file in the path
         */
		if (!file.exists()) {
			result = "{\"result\":0,\"msg\":\"file does not exist\"}";
			if (listener != null) {
				listener.onFinish(HttpURLConnection.HTTP_OK, result);
			}
			try {
				return new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		// The random UUID is the multipart boundary, a string unlikely to occur in the file or the
		// values.
		String UUID = java.util.UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		InputStream dis = null;
		try {

			URL serverUrl = new URL(url);
			//返回连接
			conn = (HttpURLConnection) serverUrl.openConnection();
			conn.setReadTimeout(1000 * 30);
			conn.setConnectTimeout(1000 * 30);
			//将路劲封装起来开启http请求
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("connection", "keep-alive");
			// poster对http协议的封装
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + UUID);
			/*
				允许读写http报文体
			 */
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			//打开写
			OutputStream os = conn.getOutputStream();
			DataOutputStream ds = new DataOutputStream(os);
			StringBuffer outputBuffer = new StringBuffer();
			// The body starts with CRLF so that the first --boundary line stands on its own line.
			// Multipart parsers ignore any text before the first boundary.
			outputBuffer.append(end);

			String boundary = UUID;

			if( params != null){
				// Each param becomes a text part: --boundary, its headers, a blank line, then the
				// value's toString and a CRLF that ends the part before the next boundary.
				for (String pkey : params.keySet()) {
					outputBuffer.append(twoHyphens);
					outputBuffer.append(boundary);
					outputBuffer.append(end);
					outputBuffer.append("Content-Disposition: form-data; name=\"" + pkey + "\"" + end);
					outputBuffer.append("Content-Type: text/plain; charset="
							+ "utf-8" + end);
					outputBuffer.append("Content-Transfer-Encoding: 8bit" + end);
					outputBuffer.append(end);
					outputBuffer.append(params.get(pkey).toString());
					outputBuffer.append(end);

					String log = "key=" + pkey + "    val=" +params.get(pkey).toString();
				}
			}

			//下面是封装的文件上传
			outputBuffer.append(twoHyphens);
			outputBuffer.append(boundary);
			outputBuffer.append(end);
			outputBuffer
					.append("Content-Disposition: form-data; name=\"upfile\"; filename=\""
							+ file.getName() + "\""
							+ end);
			outputBuffer
					.append("Content-Type: application/octet-stream; charset="
							+ "utf-8" + end);
			outputBuffer.append(end);
			// The param parts and the file part's headers go out as one block, encoded by getBytes
			// with the platform default charset.
			ds.write(outputBuffer.toString().getBytes());
			dis = new FileInputStream(file);
			/* 设置每次写入1024字节 */
			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			// percent is uploaded/total. A zero-length file reads -1 at once, so the loop body and
			// its division never run.
			long total = file.length();

			long uploaded_taotal = 0;
			double last_percent = 0;
			int length = 0;
			/* 从文件读取数据到缓冲区 */
			while ((length = dis.read(buffer)) != -1) {
				if (listener != null) {
					// The cancel check runs before each chunk is written. A cancel after some
					// chunks therefore drops the connection with only part of the body sent.
					if (listener.interupt()) {
						result = "{\"result\":0,\"msg\":\"user cancel\"}";
						dis.close();
						conn.disconnect();
						if (listener != null) {
							listener.onFinish(HttpURLConnection.HTTP_OK,
									result);
						}
						return new JSONObject(result);
					}
				}
				uploaded_taotal = uploaded_taotal + length;

                double percent = (uploaded_taotal * 1.0) / (total * 1.0);

				//写缓存
				ds.write(buffer, 0, length);
				if (listener != null) {
					double step = listener.percent_step() / 100;
					// Progress is reported only when it has advanced by at least the listener's
					// step in percent or reached 100%, for example at 0.03, 0.06 and so on for 3.
					// This limits the number of callbacks.
					if (percent - last_percent >= step || percent >= 1.0) {
						listener.onProgress(uploaded_taotal, percent);
						last_percent = percent;
					}
				}
			}

			dis.close();

			/* 关闭流,写回车和换行 */
			ds.write(end.getBytes());

			/* 写上结尾标识 */
			ds.write((twoHyphens + boundary + twoHyphens + end).getBytes());
			// The CRLF that ends the file part and the closing --boundary-- written above complete
			// the body. flush pushes out buffered bytes before the reply is read.
			ds.flush();

			StringBuffer sb1 = new StringBuffer();
			sb1.setLength(0);
			String ss;
			// An error status makes getInputStream throw IOException. In that case onFinish is not
			// called and {result:-3} is returned.
			int responseCode = conn.getResponseCode();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			while ((ss = in.readLine()) != null) {
				if (listener != null) {
					if (listener.interupt()) {
						conn.disconnect();
						result = "{\"result\":0,\"msg\":\"user cancel\"}";
						if (listener != null) {
							listener.onFinish(HttpURLConnection.HTTP_OK,
									result);
						}
						return new JSONObject(result);
					}
				}
				// Lines are joined with no separator, since the reply is parsed as one JSON text.
				sb1.append(ss);
			}
			conn.disconnect();
			if (listener != null) {
				listener.onFinish(responseCode, sb1.toString());
			}
			result = sb1.toString();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e("net_dbg@UploadFile",
					"UploadFile: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("net_dbg@UploadFile",
					"UploadFile: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if(conn != null)
				conn.disconnect();
			// Also closes the file when a write to the connection throws.
			try {
				if (dis != null)
					dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (result != null && result.length() > 0) {

			JSONObject json = null;
			try {
				json = new JSONObject(result);
				if (json != null && json.length() > 0) {
					return json;
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}

			try {
				// The org.json parser accepts the unquoted key, so this gives an object with
				// result -3.
				json = new JSONObject("{result:-3}");
			} catch (JSONException ex) {
				ex.printStackTrace();
				return null;
			}
			return json;
		}
		try {
			return new JSONObject("{result:-3}");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}



}
