// Stand-in for the host's CMS layout script: gives the laid-out element the window's height below its top.
var Standin = Standin || {};
Standin.Wireframe = {
    render: function(id, config) {
        var element = document.getElementById(id);
        if (element) {
            element.style.height = (window.innerHeight - element.getBoundingClientRect().top) + 'px';
        }
    }
};
