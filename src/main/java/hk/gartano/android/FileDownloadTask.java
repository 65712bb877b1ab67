/*
 * Downloads a URL with a GET request on a worker thread and saves the body to the target file. It
 * returns the file on success, or null on a status other than 200 or on any error.
 * BufferedHttpEntity reads the whole body into memory before it is copied out in 256-byte chunks.
 */
package hk.gartano.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class FileDownloadTask extends AsyncTask {
	
	File targetFile = null;
	private String url;
	
	@Override
	protected Object doInBackground(Object... file) {
		return downloadToFile();
	}
	
	public FileDownloadTask(final String url, final File target) {
		this.url = url;
		this.targetFile = target;
	}

	private File downloadToFile() {
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		int len = 0;
		try {
			final URI uri = URI.create(this.url);
			final HttpGet request = new HttpGet(uri);
			final HttpClient client = new DefaultHttpClient();
			final HttpResponse response = client.execute(request);
			// Any status other than 200 returns null before the target file is opened.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			final HttpEntity entity = response.getEntity();
			final BufferedHttpEntity bfhentity = new BufferedHttpEntity(entity);
			final InputStream stream = bfhentity.getContent();
			bis = new BufferedInputStream(stream);
			fos = new FileOutputStream(this.targetFile);
			final byte[] buffer = new byte[256];
			// len starts at 0, so the first pass writes nothing and only reads; the loop stops as
			// soon as read returns -1, so -1 never reaches write.
			while (len != -1) {
				fos.write(buffer, 0, len);
				len = bis.read(buffer, 0, buffer.length);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return this.targetFile;
	}

}
