// Stand-in for the host's CMS scripts (on Ext JS 4): the namespace that plugin scripts share, and the channel
// editor of the stand-in: its component properties editor and variant adder, working on the channel manager
// stand-in's REST (/cms/page-editor/channelmanager/<channel>), and the page that shows them.
var Hippo = window.Hippo || {};

Ext.namespace('Standin.ChannelEditor');

Standin.ChannelEditor.request = function (method, url, body, callback) {
    Ext.Ajax.request({
        url: url, method: method, jsonData: body, headers: {'Accept': 'application/json'},
        success: function (response) {
            if (callback) {
                callback(response.responseText ? Ext.decode(response.responseText, true) : null);
            }
        },
        failure: function (response) {
            Ext.Msg.alert('Request failed', method + ' ' + url + ': ' + response.status + ' ' + Ext.String.htmlEncode(response.responseText));
        }
    });
};

/**
 * Edits the parameters of one component of the channel's preview, a form per variant ('' is the default).
 * Subclasses name the variants (variantName, setParameters), add buttons per variant (variantButtons) and more items (addItems).
 */
Ext.define('Standin.ChannelEditor.ComponentPropertiesEditor', {
    extend: 'Ext.panel.Panel',
    autoScroll: true,
    bodyPadding: 8,
    title: 'Select a component',

    componentUrl: function () {
        return this.channelManagerUrl + '/component/' + encodeURIComponent(this.componentId);
    },

    setComponent: function (componentId, name) {
        this.componentId = componentId;
        this.setTitle(Ext.String.htmlEncode(name));
        this.load();
    },

    load: function () {
        Standin.ChannelEditor.request('GET', this.componentUrl(), undefined, Ext.bind(this.setParameters, this));
    },

    /** Shows the component's parameters ({variant: {name: value}}). */
    setParameters: function (parameters) {
        this.parameters = parameters || {};
        this.variants = Ext.Object.getKeys(this.parameters);
        if (!Ext.Array.contains(this.variants, '')) {
            this.variants.unshift('');
        }
        this.showVariants();
    },

    showVariants: function () {
        this.removeAll();
        Ext.Array.each(this.variants, function (variant) {
            this.add(this.createVariantForm(variant));
        }, this);
        this.addItems();
    },

    variantName: function (variant) {
        return variant || 'Default';
    },

    variantButtons: function (variant) {
        return [];
    },

    addItems: function () {
    },

    createVariantForm: function (variant) {
        var me = this, values = me.parameters[variant] || {};
        return Ext.create('Ext.form.Panel', {
            title: Ext.String.htmlEncode(me.variantName(variant)), itemId: 'variant-' + variant, bodyPadding: 6, margin: '0 0 8 0',
            items: Ext.Array.map(Ext.Object.getKeys(values), function (name) {
                return {xtype: 'textfield', name: name, fieldLabel: Ext.String.htmlEncode(name), value: values[name], width: 420};
            }),
            buttons: [{text: 'Save', handler: function (button) {
                me.saveParameters(variant, button.up('form').getForm().getValues());
            }}].concat(me.variantButtons(variant))
        });
    },

    saveParameters: function (variant, values) {
        Standin.ChannelEditor.request('PUT', this.componentUrl() + '?variant=' + encodeURIComponent(variant), values, Ext.bind(this.load, this));
    }
});

/** Adds a variant to a component of the channel's preview (its default parameters copied), and removes one. */
Ext.define('Standin.ChannelEditor.VariantAdder', {
    extend: 'Ext.Base',

    constructor: function (config) {
        Ext.apply(this, config);
        this.callParent(arguments);
    },

    variantUrl: function (componentId, variant) {
        return this.channelManagerUrl + '/component/' + encodeURIComponent(componentId) + '/variant?variant=' + encodeURIComponent(variant);
    },

    /** Asks for the variant to add to the component. */
    show: function (componentId, callback) {
        Ext.Msg.prompt('Add variant', 'Variant', function (button, variant) {
            if (button === 'ok' && variant) {
                this.addVariant(componentId, variant, callback);
            }
        }, this);
    },

    addVariant: function (componentId, variant, callback) {
        Standin.ChannelEditor.request('POST', this.variantUrl(componentId, variant), undefined, callback);
    },

    removeVariant: function (componentId, variant, callback) {
        Standin.ChannelEditor.request('DELETE', this.variantUrl(componentId, variant), undefined, callback);
    }
});

/**
 * The channel editor page: the components ({path: id}) on the left, the properties editor in the middle, the
 * preview of the selected component's page on the right as one of the global variants (listed by previewVariantsUrl),
 * a tool bar to add a variant, open the other widgets (windows), publish and discard.
 */
Standin.ChannelEditor.open = function (config) {
    var url = '/cms/page-editor/channelmanager/' + encodeURIComponent(config.channel), editor = config.editor, adder = config.adder;
    editor.channelManagerUrl = url;
    adder.channelManagerUrl = url;
    editor.variantAdder = adder;
    var page = 'home', previewAs = Ext.create('Ext.form.field.ComboBox', {fieldLabel: 'Preview as', labelWidth: 70, editable: false, queryMode: 'local',
        store: Ext.create('Ext.data.Store', {fields: ['id', 'name'], data: [{id: 'hippo-default', name: 'Default'}]}),
        valueField: 'id', displayField: 'name', value: 'hippo-default',
        listeners: {select: function () {
            showPreview();
        }}});
    var showPreview = function () {
        var frame = Ext.getCmp('standin-preview');
        if (frame && frame.rendered) {
            frame.getEl().dom.src = '/cms/preview/' + (page === 'home' ? '' : encodeURIComponent(page)) + '?as=' + encodeURIComponent(previewAs.getValue());
        }
    };
    // a user who may not read the variants previews the default only
    Ext.Ajax.request({url: config.previewVariantsUrl, method: 'GET', headers: {'Accept': 'application/json'}, success: function (response) {
        var result = Ext.decode(response.responseText, true);
        previewAs.getStore().loadData(result && result.data ? result.data : []);
        previewAs.setValue(previewAs.getValue());
    }});
    var action = function (name) {
        Standin.ChannelEditor.request('POST', url + '/' + name, undefined, function () {
            Ext.Msg.alert('Channel', name + ' done');
            if (editor.componentId) {
                editor.load();
            }
            showPreview();
        });
    };
    Ext.create('Ext.panel.Panel', {
        renderTo: Ext.getBody(), height: 680, layout: 'border', title: 'Channel ' + Ext.String.htmlEncode(config.channel),
        tbar: [{text: 'Add variant', handler: function () {
            if (editor.componentId) {
                adder.show(editor.componentId, Ext.bind(editor.load, editor));
            }
        }}, previewAs].concat(Ext.Array.map(config.windows, function (window) {
            return {text: window.title, handler: function () {
                window.show();
            }};
        })).concat(['->', {text: 'Publish', handler: function () {
            action('publish');
        }}, {text: 'Discard', handler: function () {
            action('discard');
        }}]),
        items: [{
            region: 'west', width: 320, split: true, xtype: 'grid', title: 'Components',
            store: Ext.create('Ext.data.Store', {fields: ['path', 'id'], data: Ext.Array.map(Ext.Object.getKeys(config.components), function (path) {
                return {path: path, id: config.components[path]};
            })}),
            columns: [{text: 'Component', dataIndex: 'path', flex: 1, renderer: function (path) {
                return Ext.String.htmlEncode(path.replace('hst:workspace/hst:containers/', ''));
            }}],
            listeners: {itemclick: function (view, record) {
                editor.setComponent(record.get('id'), record.get('path').replace('hst:workspace/hst:containers/', ''));
                page = record.get('path').replace('hst:workspace/hst:containers/', '').split('/')[0];
                showPreview();
            }}
        }, Ext.apply(editor, {region: 'center'}), {
            region: 'east', width: 420, split: true, xtype: 'component', id: 'standin-preview', title: 'Preview',
            autoEl: {tag: 'iframe', src: '/cms/preview/?as=hippo-default', style: 'border: 0; background: #fff'}
        }]
    });
};
