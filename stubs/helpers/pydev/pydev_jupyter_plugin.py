# Stand-in for PyCharm's pydev Jupyter plugin: marks the helpers as installed; it does nothing.
