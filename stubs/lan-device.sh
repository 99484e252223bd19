#!/usr/bin/env bash
# Stands in for a home LAN segment for LanDeviceStub: a network namespace "lanrovel-lan" joined to
# this machine by a veth pair, host side lanrovel0 = 10.213.0.1/24, device side lanrovel1 =
# 10.213.0.2/24 inside the namespace, multicast on, and 239.255.255.250 (SSDP) routed over the
# pair on both sides. The namespace gets no default route, so nothing from it leaves this machine.
#   lan-device.sh up     create (no-op when it already exists)
#   lan-device.sh down   remove (deleting the namespace also deletes the veth pair)
# Needs root and iproute2.
set -euo pipefail
ns=lanrovel-lan
host_if=lanrovel0
dev_if=lanrovel1

case "${1:-}" in
  up)
    if ip netns list | grep -qw "^$ns"; then exit 0; fi
    ip netns add "$ns"
    ip link add "$host_if" type veth peer name "$dev_if"
    ip link set "$dev_if" netns "$ns"
    ip addr add 10.213.0.1/24 dev "$host_if"
    ip link set "$host_if" multicast on up
    ip route replace 239.255.255.250/32 dev "$host_if"
    ip netns exec "$ns" ip link set lo up
    ip netns exec "$ns" ip addr add 10.213.0.2/24 dev "$dev_if"
    ip netns exec "$ns" ip link set "$dev_if" multicast on up
    ip netns exec "$ns" ip route replace 239.255.255.250/32 dev "$dev_if"
    ;;
  down)
    ip netns del "$ns" 2>/dev/null || true
    ip link del "$host_if" 2>/dev/null || true
    ip route del 239.255.255.250/32 dev "$host_if" 2>/dev/null || true
    ;;
  *)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
