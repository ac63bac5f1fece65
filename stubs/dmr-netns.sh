#!/bin/bash
# Gives the DMR master stand-in (stubs/standin/DmrMaster.java) its own address. The app binds the
# master's UDP port on all addresses, so the master cannot sit on 127.0.0.1 beside it. The test
# starts the master in a network namespace of its own (unshare -n) and calls this script with its
# pid: a veth pair joins that namespace (10.213.0.2/24, lo up) to the calling one (10.213.0.1/24).
# The pair goes away with the master's process. Needs root; an earlier pair is replaced.
set -e
pid=$1
ip link del dmr0 2>/dev/null || true
ip link add dmr0 type veth peer name dmr1 netns "$pid"
ip addr add 10.213.0.1/24 dev dmr0
ip link set dmr0 up
nsenter -t "$pid" -n sh -c 'ip addr add 10.213.0.2/24 dev dmr1 && ip link set dmr1 up && ip link set lo up'
