#!/usr/bin/env bash
# Stand-in network for the camera stand-in (stubs/camera): app and camera both use the same UDP
# port, so the camera gets a host of its own, the network namespace "trucam" joined to this
# machine by a veth pair. The app keeps 10.77.0.1 (veth-app); the camera is 10.77.0.2.
# Usage (as root): stubs/netns.sh up | down   ("up" may be run again; it changes nothing then)
set -eu
NS=trucam
APP=10.77.0.1/24
CAMERA=10.77.0.2/24
case "${1:-up}" in
    up)
        ip netns list | grep -qw "$NS" || ip netns add "$NS"
        ip link show veth-app >/dev/null 2>&1 || ip link add veth-app type veth peer name veth-cam netns "$NS"
        ip addr replace "$APP" dev veth-app
        ip link set veth-app up
        ip -n "$NS" addr replace "$CAMERA" dev veth-cam
        ip -n "$NS" link set veth-cam up
        ip -n "$NS" link set lo up
        ;;
    down)
        ip link del veth-app 2>/dev/null || true
        ip netns del "$NS" 2>/dev/null || true
        ;;
    *)
        echo "usage: $0 up|down" >&2
        exit 2
        ;;
esac
