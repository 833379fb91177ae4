// Stand-in for the host's CMS script: the namespace that the CMS and its plugins' scripts share.
var Hippo = window.Hippo || {};
