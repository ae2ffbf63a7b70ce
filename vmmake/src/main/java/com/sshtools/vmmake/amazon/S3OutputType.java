/*
 * Uploads build artifacts to Amazon S3 with the JetS3t REST client. output selects the artifacts
 * that match the include and exclude patterns and splits the configured bucket into a bucket name
 * and a key prefix. For each file it computes an MD5 hash and builds an S3Object with the length,
 * hash, renamed key and optional canned ACL. It then puts the object unless the root context is a
 * dry run.
 */
package com.sshtools.vmmake.amazon;

import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.ComponentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.acl.AccessControlList;
import org.jets3t.service.impl.rest.httpclient.RestS3Service;
import org.jets3t.service.model.S3Object;
import org.jets3t.service.security.AWSCredentials;
import org.jets3t.service.utils.ServiceUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class S3OutputType extends AbstractOutputType<S3Output> {

	static final Logger LOG = LoggerFactory.getLogger(S3OutputType.class.getName());

	public S3OutputType() {
		super(S3Output.class);
	}

	@Override
	public void output(S3Output output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx)
			throws IOException {
		File artifacts = ctx.getArtifacts();
		File[] outputFiles = null;
		// With no artifacts directory, or no files matching the patterns, nothing is uploaded and
		// only a message is logged.
		if (artifacts != null && artifacts.exists()) {
			outputFiles = ctx.getArtifacts(output.getInclude(), output.getExclude());
		}
		if (outputFiles == null || outputFiles.length == 0) {
			LOG.info("Skipping output, no artificts in workspace to output to {}.", output.getBucket());
		} else {

			String bucket = output.getBucket();
			String path = "";
			// A bucket value such as "images/releases/v1" splits at the first slash into bucket
			// "images" and prefix "releases/v1/"; without a slash the prefix stays empty and keys
			// are the bare target names.
			int idx = bucket.indexOf('/');
			if (idx != -1) {
				path = bucket.substring(idx + 1) + "/";
				bucket = bucket.substring(0, idx);
			}

			AWSCredentials awsCredentials = new AWSCredentials(output.getAccessKey(), output.getSecretKey());
			RestS3Service service = new RestS3Service(awsCredentials);
			try {
				for (File outputFile : outputFiles) {
					// Files ending in .backup are skipped.
					if (!outputFile.getName().endsWith(".backup")) {
						LOG.info(String.format("Computing hash for upload"));
						byte[] md5Hash;
						InputStream fin = new FileInputStream(outputFile);
						try {
							// The MD5 travels with the object so S3 can verify the received
							// content; the stream is closed in finally even if hashing fails.
							md5Hash = ServiceUtils.computeMD5Hash(fin);
						} finally {
							fin.close();
						}
						String contentType = Files.probeContentType(outputFile.toPath());
						LOG.info("Hash is {} for a content length of {} and type of {}", new String(Hex.encodeHex(md5Hash)),
								outputFile.length(), contentType == null ? "unknown" : contentType);
						// processRename may change the uploaded name, and the bucket prefix is
						// prepended to form the object key.
						String targetName = processRename(output, ctx, outputFile.getName());
						String key = path + targetName;
						S3Object object = new S3Object(key);
						object.setContentLength(outputFile.length());
						object.setMd5Hash(md5Hash);

						// A null ACL leaves the object without an explicit ACL; each enum value
						// maps to one S3 canned ACL.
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
						LOG.info("Uploading {} to {}", outputFile, key);
						// A dry run still hashes and logs each file; only the put is skipped.
						if (!ctx.getParent().getRootContext().isDryRun())
							service.putObject(bucket, object);
					}
				}
			} catch (S3ServiceException e) {
				// Service and hashing failures are rethrown as IOException, which ends the loop,
				// so later files are not uploaded.
				throw new IOException("Failed to upload to S3.", e);
			} catch (NoSuchAlgorithmException e) {
				throw new IOException("Failed to upload to S3.", e);
			}
		}
	}

}
