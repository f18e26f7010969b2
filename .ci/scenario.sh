#!/usr/bin/env bash
# The README's scenario on this machine, checked. It starts the Warp 10 stand-in,
# the Core application stand-in with the MCP, a replicator and a person's node, each with its standard input on a pipe;
# waits until the person's node is connected to the replicator that the load balancer recommends and the MCP knows it
# through that replicator; then closes each standard input and checks that every process shuts down with exit code 0.
# It runs this twice: the first run initializes every node (the person through the Email Validation Service stand-in),
# the second logs them in again. Needs the ports 42420-42480 of 127.0.0.1 and this machine's addresses free.
#   usage (after mvn -B package -DskipTests): bash .ci/scenario.sh [RUN_DIR]     exit code 0 when all went well
cd "$(dirname "$0")/.." || exit 1
ROOT=$PWD
CP="$ROOT/target/classes:$(cat target/classpath.txt)" || exit 1
R=${1:-target/scenario}
rm -rf "$R" && mkdir -p "$R" && R=$(cd "$R" && pwd) || exit 1
declare -A PIDS
trap 'for p in "${PIDS[@]}"; do kill "$p" 2>/dev/null; done' EXIT

start() { # fd name command...: runs the command with its standard input on a pipe that file descriptor fd writes to
	local fd=$1 name=$2; shift 2
	mkfifo "$R/$name.in"
	(cd "$R" && exec "$@") < "$R/$name.in" > "$R/$RUN-$name.log" 2>&1 3>&- 4>&- 5>&- 6>&- &    # in R: an MCP and a replicator write there the history of the FibEntry they drop
	PIDS[$fd]=$!
	eval "exec $fd> \"$R/$name.in\""
	rm "$R/$name.in"
}
stop() { # fd name: closes its standard input and waits up to 30 s for its exit code
	local fd=$1 name=$2 i
	eval "exec $fd>&-"
	for i in $(seq 30); do kill -0 "${PIDS[$fd]}" 2>/dev/null || break; sleep 1; done
	if kill -0 "${PIDS[$fd]}" 2>/dev/null; then echo "FAIL: $RUN $name did not stop"; return 1; fi
	wait "${PIDS[$fd]}"; local rc=$?; unset "PIDS[$fd]"
	[ $rc = 0 ] || { echo "FAIL: $RUN $name exit code $rc"; return 1; }
}
await() { # name pattern: waits up to 60 s for the pattern in its log
	local i
	for i in $(seq 60); do grep -q -- "$2" "$R/$RUN-$1.log" && return 0; sleep 1; done
	echo "FAIL: $RUN $1: no \"$2\" in $R/$RUN-$1.log"; return 1
}

failures=0
for RUN in initialize login; do
	[ $RUN = initialize ] && did=initialized || did="logged in"
	start 3 warp java "$ROOT/stubs/Warp10Server.java" 42480 "$R/warp10.txt"
	start 4 mcp java -DlogLevel=FINE -cp "$CP" "$ROOT/stubs/CoreApplication.java" "$R/evs" "$R/mcp" mcp 42420 127.0.0.1 'MCP-pass-Zebra-Lamp-77' admin@example.org
	await mcp "ExampleNode: mcp node running" &&
	start 5 replicator java -cp "$CP" io.miviVia.example.ExampleNode "$R/replicator" replicator 42440 127.0.0.1 'Rep-pass-Zebra-Lamp-78' rep@example.org &&
	await replicator "ExampleNode: connected to the mcp" &&
	start 6 alice java -cp "$CP" io.miviVia.example.ExampleNode "$R/alice" human 42460 127.0.0.1 'Alice-pass-Kettle-Moon-42' alice@example.org "$R/evs/alice@example.org.json" &&
	await alice "ExampleNode: $did " &&
	await alice "ExampleNode: connected to the replicator .*replicator connected: true" &&
	alice=$(sed -n 's/^ExampleNode: human node running, EndpointID \([^,]*\),.*/\1/p' "$R/$RUN-alice.log") &&
	await replicator "ExampleNode: connected to the human $alice" &&
	await mcp "\[SubscriptionManager\] \(Added new endpoint\|Next hop for endpoint\) $alice" || failures=$((failures + 1))
	[ -n "${PIDS[6]}" ] && { stop 6 alice || failures=$((failures + 1)); }
	[ -n "${PIDS[5]}" ] && { stop 5 replicator || failures=$((failures + 1)); }
	stop 4 mcp || failures=$((failures + 1))
	stop 3 warp || failures=$((failures + 1))
done
[ $failures = 0 ] && echo "scenario: passed" || echo "scenario: FAILED, logs in $R"
exit $failures
