#!/usr/bin/env bash
# Test SMB server for MediaLoaderTest: smbd on 127.0.0.1:445 with its state in $1, shares "media"
# and "backup$" of the same files, user nobody with password "secret". Port 445 because jcifs-ng
# lists a server's shares over port 445 whatever port the URL names. Needs root (smbd binds 445
# and switches to nobody for file access). smbd gets its own session, as it signals its whole process
# group when it stops. Prints smbd's pid once the port answers.
set -euo pipefail
dir=$1 port=445
PATH=$PATH:/usr/sbin
# An smbd stopped just before (another test class) may still hold the port for a moment.
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null || break; sleep 0.1; done
(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && { echo "127.0.0.1:$port is taken" >&2; exit 1; }
mkdir -p "$dir"/{private,lock,state,cache,pid,log,media/Music}
printf 'abc' > "$dir/media/Music/song.mp3"
printf 'x' > "$dir/media/clip.mp4"
printf '1\n00:00:01,000 --> 00:00:02,000\nhi\n' > "$dir/media/clip.srt"
chmod -R a+rX "$dir"
cat > "$dir/smb.conf" <<CONF
[global]
  smb ports = $port
  interfaces = 127.0.0.1
  bind interfaces only = yes
  disable netbios = yes
  private dir = $dir/private
  lock directory = $dir/lock
  state directory = $dir/state
  cache directory = $dir/cache
  pid directory = $dir/pid
  log file = $dir/log/smbd.log
  passdb backend = tdbsam:$dir/private/passdb.tdb
  map to guest = Never
  load printers = no
  printing = bsd
  printcap name = /dev/null
  disable spoolss = yes
[media]
  path = $dir/media
  valid users = nobody
  read only = yes
[backup$]
  path = $dir/media
  valid users = nobody
  read only = yes
CONF
printf 'secret\nsecret\n' | smbpasswd -c "$dir/smb.conf" -s -a nobody >/dev/null
setsid smbd -s "$dir/smb.conf" --foreground --no-process-group </dev/null >"$dir/log/out.log" 2>&1 &
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && { echo $!; exit 0; }
  sleep 0.1
done
echo "smbd did not start" >&2; cat "$dir/log/out.log" >&2; exit 1
