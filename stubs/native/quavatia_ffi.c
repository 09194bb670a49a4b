/*
 * Stand-in for the native VPN core (library quavatia_ffi), which can't be had here. It runs named
 * instances from the TOML config the app writes: each dials its [[peer]] over TCP, takes a virtual
 * IPv4 address in 10.144.144.0/24 by DHCP (the first free host above .1), counts the bytes it
 * really exchanges with the peer (a keepalive the relay echoes) and holds the tun fd it is given.
 * The peers' fixed IP is replaced by the environment variable QUAVATIA_PEER_HOST; without it no
 * peer is dialled and the connection stays closed.
 */
#include <arpa/inet.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_INSTANCES 16
#define MAX_PEERS 8
#define KEEPALIVE "quavatia keepalive\n"

struct peer { int fd; unsigned long long rx, tx; };
struct instance {
    int used, tun, peer_count;
    char name[128];
    unsigned host;
    struct peer peers[MAX_PEERS];
};

static struct instance instances[MAX_INSTANCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct instance *find(const char *name) {
    for (int i = 0; i < MAX_INSTANCES; i++)
        if (instances[i].used && strcmp(instances[i].name, name) == 0) return &instances[i];
    return NULL;
}

/* Copies the quoted value of `key = "value"` when line holds that key; 0 when it does not. */
static int value(const char *line, const char *key, char *out, size_t size) {
    size_t length = strlen(key);
    if (strncmp(line, key, length) != 0) return 0;
    const char *start = strchr(line + length, '"');
    const char *end = start ? strchr(start + 1, '"') : NULL;
    if (!end || (size_t) (end - start - 1) >= size) return 0;
    memcpy(out, start + 1, end - start - 1);
    out[end - start - 1] = 0;
    return 1;
}

static int valid_name(const char *name) {
    if (!*name) return 0;
    for (const char *c = name; *c; c++)
        if (!(*c >= 'a' && *c <= 'z') && !(*c >= 'A' && *c <= 'Z') && !(*c >= '0' && *c <= '9')
                && *c != '-' && *c != '_' && *c != '.') return 0;
    return 1;
}

/* Dials tcp://ip:port with the ip replaced by QUAVATIA_PEER_HOST; -1 when not dialled. */
static int dial(const char *uri) {
    const char *host = getenv("QUAVATIA_PEER_HOST");
    const char *colon = strrchr(uri, ':');
    if (!host || !*host || strncmp(uri, "tcp://", 6) != 0 || !colon) return -1;
    struct addrinfo hints = {0}, *found;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &found) != 0) return -1;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd >= 0 && connect(fd, found->ai_addr, found->ai_addrlen) != 0) {
        close(fd);
        fd = -1;
    }
    freeaddrinfo(found);
    return fd;
}

static void stop(struct instance *instance) {
    for (int i = 0; i < instance->peer_count; i++)
        if (instance->peers[i].fd >= 0) close(instance->peers[i].fd);
    if (instance->tun >= 0) close(instance->tun);
    memset(instance, 0, sizeof *instance);
}

int quavatia_run(const char *toml) {
    char name[128] = "", uris[MAX_PEERS][256];
    int peers = 0, in_peer = 0;
    char *copy = strdup(toml), *save = NULL;
    for (char *line = strtok_r(copy, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        if (line[0] == '[') in_peer = strcmp(line, "[[peer]]") == 0;
        else if (in_peer && peers < MAX_PEERS && value(line, "uri", uris[peers], sizeof uris[0]))
            peers++;
        else if (!in_peer) value(line, "instance_name", name, sizeof name);
    }
    free(copy);
    if (!valid_name(name) || peers == 0) return 1;
    pthread_mutex_lock(&lock);
    struct instance *slot = NULL;
    unsigned host = 2;
    for (int i = 0; i < MAX_INSTANCES; i++)
        if (!instances[i].used && !slot) slot = &instances[i];
    for (int taken = 1; taken && host < 255; ) {
        taken = 0;
        for (int i = 0; i < MAX_INSTANCES; i++)
            if (instances[i].used && instances[i].host == host) { taken = 1; host++; }
    }
    if (find(name) || !slot || host >= 255) {
        pthread_mutex_unlock(&lock);
        return 2;
    }
    slot->used = 1;
    slot->tun = -1;
    slot->host = host;
    snprintf(slot->name, sizeof slot->name, "%s", name);
    slot->peer_count = peers;
    for (int i = 0; i < peers; i++) slot->peers[i].fd = dial(uris[i]);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Sends a keepalive on each open peer connection and counts what comes back. */
static void exchange(struct peer *peer) {
    char buffer[4096];
    ssize_t n = send(peer->fd, KEEPALIVE, sizeof KEEPALIVE - 1, MSG_DONTWAIT | MSG_NOSIGNAL);
    if (n > 0) peer->tx += n;
    while ((n = recv(peer->fd, buffer, sizeof buffer, MSG_DONTWAIT)) > 0) peer->rx += n;
    if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK)) {
        close(peer->fd);
        peer->fd = -1;
    }
}

char *quavatia_info(void) {
    size_t size = 256 + MAX_INSTANCES * (512 + MAX_PEERS * 256);
    char *out = malloc(size);
    size_t at = snprintf(out, size, "{\"map\":{");
    pthread_mutex_lock(&lock);
    for (int i = 0, first = 1; i < MAX_INSTANCES; i++) {
        struct instance *instance = &instances[i];
        if (!instance->used) continue;
        at += snprintf(out + at, size - at, "%s\"%s\":{\"running\":true,\"peers\":[",
                first ? "" : ",", instance->name);
        first = 0;
        for (int p = 0; p < instance->peer_count; p++) {
            struct peer *peer = &instance->peers[p];
            if (peer->fd >= 0) exchange(peer);
            at += snprintf(out + at, size - at, "%s{\"conns\":[{\"conn_id\":\"%s-%d\","
                    "\"is_closed\":%s,\"stats\":{\"rx_bytes\":%llu,\"tx_bytes\":%llu}}]}",
                    p ? "," : "", instance->name, p, peer->fd < 0 ? "true" : "false",
                    peer->rx, peer->tx);
        }
        at += snprintf(out + at, size - at,
                "],\"my_node_info\":{\"virtual_ipv4\":{\"address\":{\"addr\":%u}}}}",
                (10u << 24) | (144u << 16) | (144u << 8) | instance->host);
    }
    pthread_mutex_unlock(&lock);
    snprintf(out + at, size - at, "}}");
    return out;
}

int quavatia_verify_fresh(const char *name) {
    pthread_mutex_lock(&lock);
    struct instance *instance = find(name);
    int open = 0;
    for (int p = 0; instance && p < instance->peer_count; p++)
        if (instance->peers[p].fd >= 0) open = 1;
    pthread_mutex_unlock(&lock);
    return open;
}

int quavatia_set_tun(const char *name, int fd) {
    pthread_mutex_lock(&lock);
    struct instance *instance = find(name);
    if (instance) {
        if (instance->tun >= 0) close(instance->tun);
        instance->tun = fd;
    }
    pthread_mutex_unlock(&lock);
    return instance ? 0 : 1;
}

int quavatia_retain(const char **names, int count) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_INSTANCES; i++) {
        int kept = 0;
        for (int n = 0; n < count; n++)
            if (instances[i].used && strcmp(instances[i].name, names[n]) == 0) kept = 1;
        if (instances[i].used && !kept) stop(&instances[i]);
    }
    pthread_mutex_unlock(&lock);
    return 0;
}
