/*
 * Uploads build artifacts to a Google Storage bucket through the JetS3t library. output selects
 * the workspace artifacts that match the include and exclude patterns and skips files ending in
 * ".backup". For each remaining file it computes an MD5 hash, applies any rename rule and canned
 * ACL, and puts the object unless the root context is a dry run. Service and hash failures are
 * rethrown as IOException.
 */
package com.sshtools.vmmake.gce;

import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.ComponentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.jets3t.service.ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.GoogleStorageService;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.GSCredentials;
import org.jets3t.service.utils.ServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GSOutputType extends AbstractOutputType<GSOutput> {

	final static Logger LOG = LoggerFactory.getLogger(GSOutputType.class.getName());

	public GSOutputType() {
		super(GSOutput.class);
	}

	@Override
	public void output(GSOutput output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx) throws IOException {
		File artifacts = ctx.getArtifacts();
		File[] outputFiles = null;
		// A missing artifacts folder leaves outputFiles null, which falls into the same skip
		// branch as an empty selection.
		if (artifacts == null || !artifacts.exists()) {
			/* Nothing to output */
		} else {
			outputFiles = ctx.getArtifacts(output.getInclude(), output.getExclude());
		}

		if (outputFiles == null || outputFiles.length == 0) {
			LOG.info(
					String.format("Skipping output, no artificts in workspace to output to %s.", output.getBucket()));
		} else {
			String bucket = output.getBucket();
			String path = "";
			// The bucket setting may carry a key prefix after the first slash. "images/gce/v"
			// becomes bucket "images" and prefix "gce/v/", so a file renamed to disk.tar.gz is
			// stored as "gce/v/disk.tar.gz". Without a slash the prefix stays empty.
			int idx = bucket.indexOf('/');
			if (idx != -1) {
				path = bucket.substring(idx + 1) + "/";
				bucket = bucket.substring(0, idx);
			}

			// One service is built per call and reused for every file.
			GSCredentials gsCredentials = new GSCredentials(output.getAccessKey(), output.getSecretKey());
			try {
			    GoogleStorageService gsService = new GoogleStorageService(gsCredentials);
			    for (File outputFile : outputFiles) {
					if (!outputFile.getName().endsWith(".backup")) {
						LOG.info(String.format("Computing hash for upload"));
						// This stream is used only for the hash and is closed in finally; the
						// upload reads the file again through setDataInputFile.
						InputStream fin = new FileInputStream(outputFile);
						byte[] md5Hash;
						try {
							md5Hash = ServiceUtils.computeMD5Hash(fin);
						} finally {
							fin.close();
						}

						String contentType = Files.probeContentType(outputFile.toPath());
						LOG.info(String.format("Hash is %s for a content length of %d and type of %s",
								new String(Hex.encodeHex(md5Hash)), outputFile.length(), contentType));

						String targetName = processRename(output, ctx, outputFile.getName());

						String key = path + targetName;
						S3Object object = new S3Object(key);
						object.setContentLength(outputFile.length());
						// Sending the MD5 hash lets the storage service check the received bytes
						// against it.
						object.setMd5Hash(md5Hash);
						// With no ACL configured the object gets no explicit ACL. An unmatched
						// value only logs a warning, and the upload still goes ahead.
						if (output.getAcl() != null) {
							switch (output.getAcl()) {
							case authenticatedRead:
								object.setAcl(AccessControlList.REST_CANNED_AUTHENTICATED_READ);
								break;
							case privateAll:
								object.setAcl(AccessControlList.REST_CANNED_PRIVATE);
								break;
							case publicRead:
								object.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ);
								break;
							case publicReadWrite:
								object.setAcl(AccessControlList.REST_CANNED_PUBLIC_READ_WRITE);
								break;
							default:
								LOG.warn(String.format("Unsupported ACL %s", output.getAcl()));
								break;
							}
						}
						object.setDataInputFile(outputFile);

						LOG.info(String.format("Uploading %s to %s", outputFile, key));
						// A dry run still hashes, renames and logs each file; only the put is left
						// out.
						if (!ctx.getParent().getRootContext().isDryRun()) {
							gsService.putObject(bucket, object);
						}
					}
				}
			} catch (ServiceException e) {
				throw new IOException("Failed to upload to S3.", e);
			} catch (NoSuchAlgorithmException e) {
				throw new IOException("Failed to upload to S3.", e);
			}
		}
	}
}
