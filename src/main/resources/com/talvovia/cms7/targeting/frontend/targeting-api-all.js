// The targeting API scripts (on Ext JS 4): the REST helper, the bases of the collector and characteristic
// plugins, the terms frequency plugins and the visitor details panel.
Ext.namespace('Hippo.Targeting');

Hippo.Targeting.encode = function (value) {
    return Ext.String.htmlEncode(value === null || value === undefined ? '' : String(value));
};

/**
 * Calls the targeting REST: callback(data, response) with the decoded JSON on success; a failure is shown.
 */
Hippo.Targeting.request = function (method, url, body, callback) {
    Ext.Ajax.request({
        url: url,
        method: method,
        jsonData: body === undefined ? undefined : body,
        headers: {'Accept': 'application/json'},
        success: function (response) {
            var data = response.responseText ? Ext.decode(response.responseText, true) : null;
            if (callback) {
                callback(data, response);
            }
        },
        failure: function (response) {
            Ext.Msg.alert('Request failed', method + ' ' + url + ': ' + response.status + ' ' + Hippo.Targeting.encode(response.responseText));
        }
    });
};

/** The name of the choice ({name, value}) with the value, or the value itself. */
Hippo.Targeting.nameOf = function (choices, value) {
    var name = value;
    Ext.Array.each(choices || [], function (choice) {
        if (String(choice.value) === String(value)) {
            name = choice.name;
        }
    });
    return name;
};

/** The value of a form field of a checkbox or radio group as a list. */
Hippo.Targeting.list = function (value) {
    if (value === undefined || value === null || value === '') {
        return [];
    }
    return Ext.isArray(value) ? value : [value];
};

/** A definition list of the entries of an object, HTML-encoded. */
Hippo.Targeting.describeObject = function (object) {
    var html = [];
    Ext.Object.each(object || {}, function (key, value) {
        if (key !== 'collectorId' && key !== 'size') {
            html.push(Hippo.Targeting.encode(key) + ': ' + Hippo.Targeting.encode(Ext.isObject(value) || Ext.isArray(value) ? Ext.encode(value) : value));
        }
    });
    return html.join(', ');
};

/**
 * Base of the collector plugins: describes a visitor's data of one collector and gives the fields that
 * edit it (for the alter ego); getData turns the fields' values back into the collector's data.
 */
Ext.define('Hippo.Targeting.CollectorPlugin', {
    extend: 'Ext.Base',

    constructor: function (config) {
        Ext.apply(this, config);
        this.callParent(arguments);
    },

    describe: function (data) {
        return Hippo.Targeting.describeObject(data);
    },

    getEditorFields: function (data) {
        var copy = Ext.apply({}, data);
        delete copy.collectorId;
        return [{xtype: 'textareafield', name: 'json', fieldLabel: 'Data (JSON)', width: 400, value: Ext.encode(copy)}];
    },

    getData: function (values) {
        return Ext.apply(Ext.decode(values.json || '{}'), {collectorId: this.collector});
    }
});

/**
 * Base of the characteristic plugins: describes a target group by its properties and gives the fields
 * that edit them; getProperties turns the fields' values into the target group's properties.
 */
Ext.define('Hippo.Targeting.CharacteristicPlugin', {
    extend: 'Ext.Base',

    constructor: function (config) {
        Ext.apply(this, config);
        this.callParent(arguments);
    },

    /** The display name of a property value; subclasses with choices look it up. */
    nameOf: function (value) {
        return Hippo.Targeting.nameOf(this.choices, value);
    },

    describe: function (targetGroup) {
        var me = this;
        return Ext.Array.map(targetGroup.properties || [], function (property) {
            return Hippo.Targeting.encode(me.nameOf(property.name)) + (property.value ? ' (' + Hippo.Targeting.encode(property.value) + ')' : '');
        }).join(', ');
    },

    getEditorFields: function () {
        if (this.choices) {
            return [{
                xtype: 'radiogroup', fieldLabel: 'Value', columns: 1, cls: 'target-group-radiogroup',
                items: Ext.Array.map(this.choices, function (choice, index) {
                    return {boxLabel: choice.name, name: 'property', inputValue: choice.value, checked: index === 0};
                })
            }];
        }
        return [{xtype: 'textfield', name: 'property', fieldLabel: this.label || 'Value', allowBlank: false, width: 400}];
    },

    getProperties: function (values) {
        return Ext.Array.map(Hippo.Targeting.list(values.property), function (name) {
            return {name: name, value: ''};
        });
    }
});

/** Terms with their frequencies, as the terms frequency collectors keep them. */
Ext.define('Hippo.Targeting.TermsFrequencyCollectorPlugin', {
    extend: 'Hippo.Targeting.CollectorPlugin',

    nameOf: function (term) {
        return term;
    },

    describe: function (data) {
        var me = this, terms = [];
        Ext.Object.each((data && data.termFreq) || {}, function (term, count) {
            terms.push(Hippo.Targeting.encode(me.nameOf(term)) + ' (' + count + ')');
        });
        return terms.join(', ');
    },

    getEditorFields: function (data) {
        return [{xtype: 'textareafield', name: 'terms', fieldLabel: 'Terms, one per line', width: 400,
            value: Ext.Object.getKeys((data && data.termFreq) || {}).join('\n')}];
    },

    getData: function (values) {
        var termFreq = {};
        Ext.Array.each(Hippo.Targeting.list(values.terms).join('\n').split('\n'), function (term) {
            if (Ext.String.trim(term)) {
                termFreq[Ext.String.trim(term)] = 1;
            }
        });
        return {collectorId: this.collector, termFreq: termFreq, size: this.size};
    }
});

/** Target groups of terms, each a property. */
Ext.define('Hippo.Targeting.TermsFrequencyCharacteristicPlugin', {
    extend: 'Hippo.Targeting.CharacteristicPlugin'
});

/**
 * The details of one visitor: its collected data, each collector's described by that collector's plugin,
 * its persona scores and its request log. Loads itself from restUrl for visitorId.
 */
Ext.define('Hippo.Targeting.VisitorDetailsPanel', {
    extend: 'Ext.panel.Panel',
    alias: 'widget.Hippo.Targeting.VisitorDetailsPanel',
    autoScroll: true,
    bodyCls: 'eop-text',

    initComponent: function () {
        this.title = this.title || 'Visitor ' + Hippo.Targeting.encode(this.visitorId || '');
        this.callParent(arguments);
        if (this.visitorId) {
            this.on('afterrender', this.load, this);
        }
    },

    load: function () {
        var me = this, base = me.restUrl + '/visitors/' + encodeURIComponent(me.visitorId);
        Hippo.Targeting.request('GET', base + '/details', undefined, function (details) {
            Hippo.Targeting.request('GET', base + '/requestlog', undefined, function (log) {
                me.update(me.renderDetails(details && details.data, log && log.data ? log.data.items : []));
            });
        });
    },

    renderDetails: function (details, requests) {
        var plugins = this.collectorPlugins || {}, html = ['<dl>'];
        if (!details || Ext.isArray(details)) {
            return 'Unknown visitor';
        }
        html.push('<dt>Last action</dt><dd>' + new Date(details.lastActionTime).toLocaleString() + '</dd>');
        html.push('<dt>Personas</dt><dd>' + Ext.Array.map(details.personaScores || [], function (score) {
            return Hippo.Targeting.encode(score.name) + ' ' + Math.round(score.score * 100) + '%';
        }).join(', ') + '</dd>');
        Ext.Object.each(details.targetingData || {}, function (collector, data) {
            var plugin = plugins[collector];
            html.push('<dt>' + Hippo.Targeting.encode(collector) + '</dt><dd>'
                + (plugin ? plugin.describe(data) : Hippo.Targeting.describeObject(data)) + '</dd>');
        });
        html.push('<dt>Requests</dt><dd><ol>');
        Ext.Array.each(requests || [], function (request) {
            html.push('<li>' + new Date(request.timestamp).toLocaleString() + ' ' + Hippo.Targeting.encode(request.pageUrl) + '</li>');
        });
        html.push('</ol></dd></dl>');
        return html.join('');
    }
});
