package renvotor.core.server;

/** Hands a live process to Servers as a running server, the way ServerRunner does after a start. */
public final class RunningServer {

    private RunningServer() { }

    public static void attach(Servers servers, ServerInstance instance, Process process) {
        servers.add(instance);
        servers.register(instance.id, new ServerProcess(instance.id, process));
    }
}
