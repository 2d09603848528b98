# Stand-in for PyCharm's Jupyter debug helpers: attach_to_debugger connects the kernel to the IDE's debugger port; the rest are no-ops.
import socket

_connection = None


def attach_to_debugger(port):
    global _connection
    _connection = socket.create_connection(('127.0.0.1', port))


def remove_imported_pydev_package():
    pass


def enable_tracing():
    pass


def disable_tracing():
    pass
