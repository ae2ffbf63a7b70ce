/*
 * Uploads every file in the artifacts directory to an Azure blob container as page blobs. output
 * builds an HTTPS connection string from the account name and access key. It can create the
 * container and make it public, then streams each file. Every remote change is skipped when the
 * root context is a dry run.
 */
package com.sshtools.vmmake.azure;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPermissions;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudPageBlob;
import com.sshtools.vmmake.AbstractOutputType;
import com.sshtools.vmmake.ComponentContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AzureStorageOutputType extends AbstractOutputType<AzureStorageOutput> {

	static final Logger LOG = LoggerFactory.getLogger(AzureStorageOutputType.class.getName());

	public AzureStorageOutputType() {
		super(AzureStorageOutput.class);
	}

	@Override
	public void output(AzureStorageOutput output, ComponentContext<? extends com.sshtools.vmmake.Component> ctx)
			throws IOException {
		File artifacts = ctx.getArtifacts();
		File[] outputFiles = null;
		if (artifacts != null && artifacts.exists()) {
			// Unlike the S3 output, no include or exclude filter applies: every entry listed
			// directly in the directory is uploaded under its own name.
			outputFiles = ctx.getArtifacts().listFiles();
		}
		if (outputFiles == null || outputFiles.length == 0) {
			LOG.info(String.format("Skipping output, no artificts in workspace to output to %s.", output.getContainer()));
		} else {
			String storageConnectionString = String.format(
					"DefaultEndpointsProtocol=https;AccountName=%s;AccountKey=%s", output.getAccount(),
					output.getAccessKey());
			try {
				// Parsing the connection string needs no network access; a malformed key raises
				// InvalidKeyException, which is rethrown as IOException just like URI and storage
				// errors.
				CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
				CloudBlobClient blobClient = storageAccount.createCloudBlobClient();
				CloudBlobContainer container = blobClient.getContainerReference(output.getContainer());
				if (output.isCreateContainerIfNotExists()) {
					LOG.info(String.format("Creating container %s if it does not exist", output.getContainer()));
					if (!ctx.getParent().getRootContext().isDryRun())
						container.createIfNotExists();
				}
				if (output.isMakePublic()) {
					BlobContainerPermissions containerPermissions = new BlobContainerPermissions();
					LOG.info(String.format("Making container %s public", output.getContainer()));
					// CONTAINER access lets anyone list the container and read its blobs, not only
					// read blobs whose names they already know.
					containerPermissions.setPublicAccess(BlobContainerPublicAccessType.CONTAINER);
					if (!ctx.getParent().getRootContext().isDryRun())
						container.uploadPermissions(containerPermissions);
				}
				for (File outputFile : outputFiles) {
					// The blob name is the bare file name, and page blobs require a length that is
					// a multiple of 512 bytes.
					CloudPageBlob blob = container.getPageBlobReference(outputFile.getName());
					InputStream fin = new FileInputStream(outputFile);
					try {
						LOG.info(String.format("Uploading %s to %s", outputFile, output.getContainer()));
						if (!ctx.getParent().getRootContext().isDryRun())
							blob.upload(fin, outputFile.length());
					} finally {
						fin.close();
					}
				}
			} catch (InvalidKeyException e) {
				throw new IOException("Could not output to Azure.", e);
			} catch (URISyntaxException e) {
				throw new IOException("Could not output to Azure.", e);
			} catch (StorageException e) {
				throw new IOException("Could not output to Azure.", e);
			}
		}
	}

}
