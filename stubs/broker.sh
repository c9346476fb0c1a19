#!/usr/bin/env bash
# Stand-in for the rover's MQTT broker: sets up and starts Debian's mosquitto on this machine,
# with TLS, client certificates and a user name and password, as the gateway connects to it.
# On its first run it makes the certificates (ca.crt, client.crt and client.key where Mqtt reads
# them); the broker's own key and config stay in /home/pi/broker, outside git.
set -e
rover=/home/pi/osr/rover
broker=/home/pi/broker
mkdir -p "$rover" "$broker"
cp "$(dirname "$0")/bin/frpc" /home/pi/frpc
if [ ! -f "$broker/mosquitto.conf" ]; then
	cd "$broker"
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=rover-ca -keyout ca.key -out "$rover/ca.crt"
	openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout server.key -out server.csr
	echo "subjectAltName=DNS:localhost,IP:127.0.0.1" > server.ext
	openssl x509 -req -days 3650 -in server.csr -CA "$rover/ca.crt" -CAkey ca.key -CAserial ca.srl -CAcreateserial -extfile server.ext -out server.crt
	openssl genrsa -traditional -aes256 -passout pass:KEY_PASSWORD_PLACEHOLDER -out "$rover/client.key" 2048
	openssl req -new -key "$rover/client.key" -passin pass:KEY_PASSWORD_PLACEHOLDER -subj /CN=gateway -out client.csr
	openssl x509 -req -days 3650 -in client.csr -CA "$rover/ca.crt" -CAkey ca.key -CAserial ca.srl -CAcreateserial -out "$rover/client.crt"
	mosquitto_passwd -b -c passwd rover-user@mail.example PASSWORD_PLACEHOLDER
	cat > mosquitto.conf <<CONF
listener 8883 127.0.0.1
cafile $rover/ca.crt
certfile $broker/server.crt
keyfile $broker/server.key
require_certificate true
password_file $broker/passwd
allow_anonymous false
pid_file $broker/mosquitto.pid
user root
CONF
fi
listening() { (exec 3<>/dev/tcp/127.0.0.1/8883) 2>/dev/null; }
if ! listening; then
	mosquitto -c "$broker/mosquitto.conf" -d
	for i in $(seq 50); do listening && break; sleep 0.1; done
fi
listening
