"""Starts the stand-ins for the assistant platform's API (platform_api.py) and for S3 (s3.py).

python3 stubs/start.py API_PORT API_FOLDER PACKAGE_SECRET DGC_SECRET S3_PORT S3_FOLDER
A port of 0 takes a free one; the addresses are printed once both serve.
"""
import sys
import threading

import platform_api
import s3

if __name__ == "__main__":
    api_port, api_folder, package_secret, dgc_secret, s3_port, s3_folder = sys.argv[1:7]
    servers = [platform_api.make_server(int(api_port), api_folder, package_secret, dgc_secret),
               s3.make_server(int(s3_port), s3_folder)]
    for server in servers:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("platform API: http://127.0.0.1:%d" % servers[0].server_address[1])
    print("S3: http://127.0.0.1:%d" % servers[1].server_address[1], flush=True)
    threading.Event().wait()
