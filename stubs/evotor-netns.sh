#!/usr/bin/env bash
# The network for the Evotor LAN register stand-in (stubs/EvotorRegister.kt), used by the tests
# and the start. Run as root. `up CLASSPATH [CODE]` makes network namespace posreg with a veth
# pair (host side 10.231.7.1/30, namespace side 10.231.7.2/30) and starts the stand-in inside it
# on 10.231.7.2:8765, so the app's lanIp rule stays as written; `down` stops it (by its pid) and
# removes what `up` made; `status` tells. Traffic goes only to the addresses made here.
# Environment: JAVA (java), JAVA_OPTS (e.g. -Devotor.step.ms=500), EVOTOR_RUN (/run/posreg: pid, log).
set -euo pipefail
NS=posreg HOST_IF=posreg0 NS_IF=posreg1 HOST_IP=10.231.7.1 NS_IP=10.231.7.2 PORT=8765
RUN=${EVOTOR_RUN:-/run/posreg}

down() {
  if [[ -f $RUN/pid ]]; then
    pid=$(cat "$RUN/pid")
    # only the process this script started, and only while it is still inside the namespace
    if ip netns pids "$NS" 2>/dev/null | grep -qx "$pid" && kill "$pid"; then
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -9 "$pid" 2>/dev/null || true
    fi
    rm -f "$RUN/pid"
  fi
  ip link del "$HOST_IF" 2>/dev/null || true # takes its veth peer along
  ip netns del "$NS" 2>/dev/null || true
}

up() {
  local classpath=${1:?usage: $0 up CLASSPATH [CODE]}
  down
  mkdir -p "$RUN"
  ip netns add "$NS"
  ip link add "$HOST_IF" type veth peer name "$NS_IF" netns "$NS"
  ip addr add "$HOST_IP/30" dev "$HOST_IF"
  ip link set "$HOST_IF" up
  ip -n "$NS" addr add "$NS_IP/30" dev "$NS_IF"
  ip -n "$NS" link set lo up
  ip -n "$NS" link set "$NS_IF" up
  # shellcheck disable=SC2086 # JAVA_OPTS is a list of options
  ip netns exec "$NS" "${JAVA:-java}" ${JAVA_OPTS:-} -cp "$classpath" stubs.EvotorRegisterKt "$NS_IP:$PORT" ${2:+"$2"} \
    >"$RUN/log" 2>&1 &
  echo $! >"$RUN/pid"
  for _ in $(seq 300); do
    grep -q "listening on $NS_IP:$PORT" "$RUN/log" && { cat "$RUN/log"; return 0; }
    kill -0 "$(cat "$RUN/pid")" 2>/dev/null || break
    sleep 0.1
  done
  cat "$RUN/log" >&2
  echo "the Evotor register stand-in did not start" >&2
  down
  return 1
}

case ${1:-} in
  up) shift; up "$@" ;;
  down) down ;;
  status) ip -br addr show dev "$HOST_IF" && ip netns pids "$NS" && tail -n 20 "$RUN/log" ;;
  *) echo "usage: $0 up CLASSPATH [CODE] | down | status" >&2; exit 2 ;;
esac
