# Sourced by .ci/run and run-app.sh: starts the stand-in servers on loopback and stops them when the
# calling shell exits. gcp_server.py stands in for the cloud-functions backend (port 8765, the app's
# -Dgcp.base.url), invite_server.py for the invite-code backend (port 8766, -Dsupabase.url).
stubs_dir=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
python3 "$stubs_dir/gcp_server.py" 8765 & stub_pids=$!
python3 "$stubs_dir/invite_server.py" 8766 & stub_pids="$stub_pids $!"
trap 'kill $stub_pids 2>/dev/null' EXIT
for port in 8765 8766; do
  for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
done
