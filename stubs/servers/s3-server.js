#!/usr/bin/env node
// Stand-in for Amazon S3: runs the fake S3 server s3rver (npm, installed here by .ci/run) on
// 127.0.0.1. s3rver keeps no canned ACLs, so this also writes the x-amz-acl of each stored
// object beside it as DIR/BUCKET/KEY._S3rver_acl. s3rver 3.7.1 leaves the Date header out of
// the V2 signatures it checks, so signatures are not compared; unknown access keys are refused.
// Usage: s3-server.js DIR PORT BUCKET...   (PORT 0 picks a free port, printed at start)
'use strict';
const fs = require('fs');
const path = require('path');
const S3rver = require('s3rver');

const [directory, port, ...buckets] = process.argv.slice(2);
fs.mkdirSync(directory, { recursive: true });
const server = new S3rver({
	directory, address: '127.0.0.1', port: Number(port), allowMismatchedSignatures: true,
	configureBuckets: buckets.map(name => ({ name, configs: [] })),
});
server.middleware.unshift(async (ctx, next) => {
	await next();
	const acl = ctx.get('x-amz-acl');
	if (ctx.method === 'PUT' && ctx.status === 200 && acl)
		fs.writeFileSync(path.join(directory, decodeURIComponent(ctx.path)) + '._S3rver_acl', acl);
});
server.run().then(({ address, port }) => console.log('S3rver listening on %s:%d', address, port));
