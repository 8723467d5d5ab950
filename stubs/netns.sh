#!/bin/sh
# Makes (up) or removes (down) the two network namespaces that discovery, Modbus to a private
# address and the attendance terminals run in: esrv-pc (10.77.0.1, the program, the booking
# stand-in, tftpd) and esrv-dev (10.77.0.2, controller and terminal stand-ins), joined by a veth
# pair. In esrv-pc the host name maps to 10.77.0.1. Needs root and iproute2.
case "$1" in
up)
  set -e
  ip netns add esrv-pc
  ip netns add esrv-dev
  ip link add esrv-veth0 type veth peer name esrv-veth1
  ip link set esrv-veth0 netns esrv-pc
  ip link set esrv-veth1 netns esrv-dev
  ip -n esrv-pc addr add 10.77.0.1/24 dev esrv-veth0
  ip -n esrv-dev addr add 10.77.0.2/24 dev esrv-veth1
  for ns in esrv-pc esrv-dev; do ip -n $ns link set lo up; done
  ip -n esrv-pc link set esrv-veth0 up
  ip -n esrv-dev link set esrv-veth1 up
  ip -n esrv-pc route add default dev esrv-veth0
  ip -n esrv-dev route add default dev esrv-veth1
  mkdir -p /etc/netns/esrv-pc
  printf '127.0.0.1 localhost\n10.77.0.1 %s\n' "$(hostname)" > /etc/netns/esrv-pc/hosts
  ;;
down)
  ip netns del esrv-pc 2>/dev/null
  ip netns del esrv-dev 2>/dev/null
  rm -rf /etc/netns/esrv-pc
  ;;
*)
  echo "usage: $0 up|down" >&2
  exit 2
  ;;
esac
